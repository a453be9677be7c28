/*
 * Holds the etcd connection settings as one lazily created, process-wide set of properties. init
 * layers three sources: the bundled resource file first, then any matching JVM system properties
 * overwrite it, and finally defaults fill only keys still missing. A system property therefore
 * beats the file, and the file beats a default.
 */
package com.huawei.gauss.etcd;

import com.huawei.gauss.exception.ExceptionUtil;
import com.huawei.gauss.om.PropertyLoader;
import com.huawei.gauss.util.FormatTransfer;

import java.io.IOException;
import java.util.Properties;

public class EtcdConfigs {
    public static final String USE_SSL = "gauss.jdbc.etcd.useSSL";
    public static final String CA_PATH = "gauss.jdbc.etcd.caPath";
    public static final String CERT_PATH = "gauss.jdbc.etcd.certPath";
    public static final String KEY_PATH = "gauss.jdbc.etcd.keyPath";
    public static final String AUTHORITY = "gauss.jdbc.etcd.authority";
    // 用户登录etcd认证
    public static final String ETCD_LOGINNAME = "gauss.jdbc.etcd.loginName";
    public static final String ETCD_LOGINCER = "gauss.jdbc.etcd.loginCer";

    private final Properties configs = new Properties();
    private static final String CFG_FILE = "zenith.jdbc.etcd.propeties";

    private EtcdConfigs() {
        init();
    }

    public String getString(String key) {
        // Keys that no source set return null.
        return configs.getProperty(key);
    }

    public boolean getBoolean(String key) {
        // parseBoolean yields true only for "true" in any case, so an unset or misspelled value
        // reads as false; useSSL avoids that through its "true" default.
        return Boolean.parseBoolean(getString(key));
    }

    /**
     * The instance is built on the first getInstance call, and JVM class initialisation makes that
     * happen once even with concurrent callers.
     */
    private static class Singleton {
        static final EtcdConfigs INSTANCE = new EtcdConfigs();
    }

    public static EtcdConfigs getInstance() {
        return Singleton.INSTANCE;
    }

    private void init() {
        try {
            PropertyLoader.loadResourceProperties(configs, CFG_FILE);
        } catch (IOException e) {
            // A missing or unreadable file is only logged, leaving system properties and defaults
            // to supply values.
            ExceptionUtil.handleUnThrowException("load etcd config file failed, file:" + CFG_FILE, e);
        }

        // 允许从系统级属性获取
        loadSysProps(USE_SSL);
        loadSysProps(CA_PATH);
        loadSysProps(KEY_PATH);
        loadSysProps(CERT_PATH);
        loadSysProps(AUTHORITY);
        loadSysProps(ETCD_LOGINNAME);
        loadSysProps(ETCD_LOGINCER);

        // 设置默认值
        configs.putIfAbsent(USE_SSL, "true");
        // putIfAbsent keeps any file or system value; loginName and loginCer get no default and
        // stay unset.
        configs.putIfAbsent(CA_PATH, "zenith.jdbc.etcd.ca.pem");
        configs.putIfAbsent(CERT_PATH, "zenith.jdbc.etcd.cert.pem");
        configs.putIfAbsent(KEY_PATH, "zenith.jdbc.etcd.key.pem");
        configs.putIfAbsent(AUTHORITY, "etcd");
    }

    private void loadSysProps(String k) {
        String v = System.getProperty(k);
        // Only a property that is set overrides; an empty string still counts as set.
        if (v != null) {
            configs.put(k, v);
        }
    }

    @Override
    public String toString() {
        return "EtcdConfigs{" +
                "configs=" + FormatTransfer.map2String(configs) +
                '}';
    }
}
