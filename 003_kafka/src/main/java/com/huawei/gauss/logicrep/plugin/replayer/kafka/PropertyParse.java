/*
 * Reads an INI-style file line by line into named sections of Properties. A bracketed line opens a
 * new section, and later name=value lines go into the most recent one. The constructor opens the
 * file, runs parseCore and always closes the reader. Any failure, including a duplicate section
 * name, is logged and rethrown wrapped in LogicrepKafkaException. getSections returns the live
 * map.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * parse topic properties
 **/
public class PropertyParse {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyParse.class);

    private static final int DEFAULT_SECTION_SIZE = 3;

    /**
     * Keyed by section name; the initial capacity of 3 only sizes the map and does not limit it.
     */
    private HashMap<String, Properties> sections = new HashMap<String, Properties>(DEFAULT_SECTION_SIZE);
    private String sectionName;
    /**
     * Parse state shared across calls to parseOneLine. It stays null until the first section
     * header, so lines before that header are ignored.
     */
    private java.util.Properties currentProperties;

    public PropertyParse(String filename) throws Exception {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename));
            parseCore(reader);

        } catch (Exception e) {
            LOGGER.error("{} Parse properties file failed,file name={}.",
                    LogicRepErrorCode.ERR_TOPIC_PROPERTIES_EXCEPTION, filename, e);
            // Wraps every exception, so a duplicate-name LogicrepKafkaException from parseOneLine
            // is wrapped again with the file-level code.
            throw new LogicrepKafkaException(LogicRepErrorCode.ERR_TOPIC_PROPERTIES_EXCEPTION
                    + "Parse properties file failed,file name=" + filename, e);
        } finally {
            closeStream(reader);
        }
    }

    protected final void parseCore(final BufferedReader reader) throws IOException, LogicrepKafkaException {
        String oneLine;

        while ((oneLine = reader.readLine()) != null) {
            parseOneLine(oneLine);
        }
    }

    protected void parseOneLine(String line) throws LogicrepKafkaException {
        String oneLine = line.trim();
        // The trimmed line must start with [ and end with ]; the name is everything between them.
        // For example, "[orders]" gives orders, and "[]" gives an empty name.
        if (oneLine.matches("\\[.*\\]")) {
            sectionName = oneLine.replaceFirst("\\[(.*)\\]", "$1");
            // A repeated section name is an error; the sections are not merged.
            if (sections.containsKey(sectionName)) {
                LOGGER.error("{} topic name duplicated: {}.", LogicRepErrorCode.ERR_TOPICNAME_DUPLICATED, sectionName);
                throw new LogicrepKafkaException(LogicRepErrorCode.ERR_TOPICNAME_DUPLICATED + "topic name duplicated: "
                        + sectionName);
            }
            currentProperties = new java.util.Properties();
            sections.put(sectionName, currentProperties);

        } else if (currentProperties != null && oneLine.matches(".*=.*")) {
            // Splits at the first '=', so "a=b=c" gives name a and value b=c. Name and value are
            // not trimmed, so "a = b" maps "a " to " b".
            int index = oneLine.indexOf('=');
            String name = oneLine.substring(0, index);
            String value = oneLine.substring(index + 1);
            currentProperties.setProperty(name, value);

        }

    }

    public HashMap<String, Properties> getSections() {
        return sections;
    }

    /**
     * close FileReader
     *
     * @param inputArg is the stream need close
     */
    public static void closeStream(Closeable inputArg) {
        // Accepts null. A close failure is logged at debug level and not rethrown.
        if (inputArg != null) {
            try {
                inputArg.close();
            } catch (IOException e2) {
                LOGGER.debug("Close inputArg failed!");
            }
        }

    }

}
