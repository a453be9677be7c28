/*
 * Turns etcd cluster data into node properties and passes watch events to an EtcdClusterInfo, and
 * also opens configuration files. A node value is a comma-separated list of key=value pairs.
 * parseEtcdNodeInfo turns it into Properties, and parseIpPort pulls the ip and port out of those
 * Properties. handleEvent decodes each watched key and value as UTF-8 and calls putNode or
 * delNode. loadFileAsStream screens the canonical file path for shell metacharacters, then tries
 * the file system and falls back to the class path.
 */
package com.huawei.gauss.etcd.utils;

import com.huawei.gauss.etcd.EtcdClusterInfo;
import com.huawei.gauss.exception.ClusterException;
import com.huawei.gauss.exception.ExceptionUtil;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.watch.WatchEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Properties;

public class EtcdUtil {
    /**
     * Every key and value taken from a ByteSequence is decoded with this charset.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static final String K_IP = "ip";
    public static final String K_PORT = "port";
    public static final String K_STATUS = "status";
    public static final String K_CLS_NAME = "name";

    // 从props中解析出点的ip、端口的属性信息，返回String[],第一个元素ip，第二个元素为Port，
    // 如果解析不到信息，则抛出异常
    public static String[] parseIpPort(String nodeInfo, Properties props) throws ClusterException {
        String ip = props.getProperty(K_IP);
        String port = props.getProperty(K_PORT);

        // 如果点配置信息中没有ip或port，则抛出一场提示得到信息不正确
        if (props.size() == 0 || (ip == null) || (port == null)) {
            throw ExceptionUtil.processClusterException(
                "node info not correct, node ip and port is not exists, nodeInfo: " + nodeInfo);
        }

        return new String[] {ip, port};
    }

    // 解析得到的NodeInfo字符串，转换为Properties，
    // 如果转化失败，抛出异常：value信息不正确，与期望的格式不一致
    public static Properties parseEtcdNodeInfo(String key, String nodeInfo) throws ClusterException {
        Properties properties = new Properties();

        if (nodeInfo != null && !nodeInfo.isEmpty()) {
            InputStream is = new ByteArrayInputStream(nodeInfo.replaceAll(",",System.lineSeparator()).getBytes());
            try {
                properties.load(is);
            } catch (IOException e) {
                throw ExceptionUtil.processClusterException(
                    "parse node info from node value failed, value: " + nodeInfo, e);
            } finally {
                // This runs on both success and failure, so the stream is closed before any
                // exception leaves the method.
                EtcdClusterInfo.closeInputStreamQuietly(is);
            }
        }

        // 如果配置文件中中没有NAME属性，则设置为默认名称；默认名称为更新此点信息的Key
        properties.putIfAbsent(K_CLS_NAME, key);
        return properties;
    }

    public static void handleEvent(EtcdClusterInfo etcd, WatchEvent event) throws SQLException {
        WatchEvent.EventType eventType = event.getEventType();
        KeyValue kv = event.getKeyValue();
        switch (eventType) {
            case PUT :   { handlePutEvent(etcd, kv); break; }
            case DELETE: { handleDelEvent(etcd, kv); break; }
            // Any event type other than PUT or DELETE ends in a ClusterException.
            default: handleUnknownEvent(etcd, event);    break;
        }
    }

    public static void handleUnknownEvent(
        EtcdClusterInfo etcd, WatchEvent event) throws ClusterException {
        throw ExceptionUtil.processClusterException("UnknownEvent, can't handle this event: " + event2String(event));
    }

    public static void handleDelEvent(EtcdClusterInfo etcd, KeyValue kv) {
        // A missing key reaches delNode as an empty string, not null.
        etcd.delNode(covBs2String(kv.getKey()));
    }

    public static void handlePutEvent(
        EtcdClusterInfo etcd, KeyValue kv) throws SQLException {
        etcd.putNode(covBs2String(kv.getKey()), covBs2String(kv.getValue()));
    }

    // 转换Etcd中的ByteSequence类型为String类型，如果字符串不存在则返回defaule指定的值
    private static String covBs2String(ByteSequence bs) {
        return covBs2String(bs, "");
    }

    private static String covBs2String(ByteSequence bs, String def) {
        // The def value is returned only when the sequence itself is null. An empty sequence
        // decodes to an empty string.
        return bs != null ? bs.toString(UTF8) : def;
    }

    public static String event2String(WatchEvent event) {
        return "type:[" + event.getEventType() + "], " + keyValue2String(event.getKeyValue());
    }

    public static String keyValue2String(KeyValue kv) {
        // "<NULL>" shows a missing key or value in messages, so it can't be mistaken for an empty
        // one.
        return "key:[" + covBs2String(kv.getKey(), "<NULL>")
            + "], value:[" + covBs2String(kv.getValue(), "<NULL>") + ']';
    }


    public static InputStream loadFileAsStream(String fileName) throws ClusterException {
        String canonicalPath = null;
        try {
            File file = new File(fileName);
            // Making the path canonical before the character check means the check sees the
            // resolved path, not the raw text the caller passed in.
            canonicalPath = file.getCanonicalPath();
        } catch (Exception e) {
            throw new ClusterException("Get Canonical Path failed,fileName=" + fileName, e);
        }
        if(!checkInputForSecurity(canonicalPath)){
            throw new ClusterException("This file path is invalid,fileName=" + fileName);
        }

        // The file system is searched first. A null result means the file was not found there and
        // leads to the class path lookup.
        InputStream is = loadFileAsStreamFromPath(canonicalPath);
        if (is != null) {
            return is;
        }
        // class path resources are looked up by their relative name, not by a file system path
        return loadFileAsStreamFromClassPath(fileName);
    }

    public static InputStream loadFileAsStreamFromClassPath(String fileName) {
        return EtcdUtil.class.getClassLoader().getResourceAsStream(fileName);
    }

    public static InputStream loadFileAsStreamFromPath(String fileName) {
        try {
            return new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            // The failure is reported without being thrown, and null is returned so the caller can
            // try the class path instead.
            ExceptionUtil.handleUnThrowException(
                "load file failed, fileName: " + fileName, e);
            return null;
        }
    }


    /**
     * Check whether an input string contains DangerToken character.
     */
    private static boolean checkInputForSecurity(String input){
        boolean result = true;
        // The newline is included so a path that spans lines is rejected along with one holding
        // shell symbols.
        char[] dangerToken = new char[]{'|',';','&','$','<','>','`','!','\n'};
        //No need to check quotation " '.
        for(char c:dangerToken){
            if(input.indexOf(c) != -1){
                result = false;
                break;
            }
        }
        return result;
    }

}
