/*
 * Reads an INI-style text file into named sections. A "[name]" line starts a new Properties table,
 * and each later "key=value" line goes into the current table. Lines before the first section, and
 * lines without "=", are ignored. The constructor does all the parsing, so getSections is valid as
 * soon as the object exists.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析datasource.properties属性文件，获取连接信息。
 * 详细文件格式说明参见具体使用getSections方法的类功能说明。
 *
 */
public class PropertyParse {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyParse.class);
    private static final int DEFAULT_SECTION_SIZE = 3;
    /**
     * Section name to its properties, in the order-free form of a HashMap; 3 is only the starting
     * capacity.
     */
    private HashMap<String, Properties> sections = new HashMap<String, Properties>(DEFAULT_SECTION_SIZE);
    private String sectionName;
    private Properties currentProperties;

    /**
     * 构造函数
     *
     * @param filename 文件路径
     * @throws Exception Exception
     */
    public PropertyParse(String filename) throws Exception {
        BufferedReader reader = null;
        try {
            // A missing file is reported as an invalid path. Every other failure, including a
            // duplicate section thrown by parseOneLine, is rewrapped as a read error with the file
            // name.
            reader = new BufferedReader(new FileReader(filename));
            parseCore(reader);
        } catch (FileNotFoundException e) {
            LOGGER.error("{} Invalid datasource.properties file.", LogicRepErrorCode.ERR_DATASOURCEFILE_PATH_INVALID);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DATASOURCEFILE_PATH_INVALID
                    + "Invalid datasource.properties file.");
        } catch (Exception e) {
            LOGGER.error("{} Parse properties file failed,file name={}.",
                    LogicRepErrorCode.ERR_READ_DATASOURCE_PROPERTIES_EXCEPTION, filename, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_READ_DATASOURCE_PROPERTIES_EXCEPTION
                    + "Parse properties file failed,file name=" + filename, e);
        } finally {
            // Runs on every path. reader is still null if opening the file failed.
            CloseResourceUtil.closeStream(reader);
        }
    }

    /**
     * 读取数据
     *
     * @param reader BufferedReader
     * @throws IOException 异常信息
     */
    protected final void parseCore(BufferedReader reader) throws IOException, LogicrepExceptionImpl {
        String oneLine;
        while ((oneLine = reader.readLine()) != null) {
            parseOneLine(oneLine);
        }
    }

    /**
     * 解析一行数据
     *
     * @param line 一行数据
     */
    protected void parseOneLine(String line) throws LogicrepExceptionImpl {
        // Only the whole line is trimmed: "[ a ]" gives section " a ", and "k = v" gives key "k "
        // and value " v".
        String oneLine = line.trim();
        // The whole trimmed line must be bracketed, so "[a]x" is not a section header. "[]" gives
        // an empty section name.
        if (oneLine.matches("\\[.*\\]")) {
            sectionName = oneLine.replaceFirst("\\[(.*)\\]", "$1");
            // A repeated section name aborts parsing instead of merging into or replacing the
            // earlier section.
            if (sections.containsKey(sectionName)) {
                LOGGER.error("{} datasource name duplicated: {}.",
                        LogicRepErrorCode.ERR_READ_DATASOURCE_PROPERTIES_EXCEPTION, sectionName);
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_READ_DATASOURCE_PROPERTIES_EXCEPTION
                        + "datasource name duplicated: " + sectionName);
            }
            currentProperties = new Properties();
            sections.put(sectionName, currentProperties);
        } else if (currentProperties != null && oneLine.matches(".*=.*")) {
            // Splits at the first '=', so "url=a=b" gives key "url" and value "a=b". A repeated
            // key in one section keeps the last value.
            int index = oneLine.indexOf('=');
            String name = oneLine.substring(0, index);
            String value = oneLine.substring(index + 1);
            currentProperties.setProperty(name, value);
        }
    }

    /**
     * 获取节点部分
     *
     * @return HashMap sections
     */
    public HashMap<String, Properties> getSections() {
        // Returns the same map the parser filled, not a copy, so changes by the caller are visible
        // to other holders of this object.
        return sections;
    }
}
