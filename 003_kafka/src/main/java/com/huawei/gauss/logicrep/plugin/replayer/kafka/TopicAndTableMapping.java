/*
 * Loads the topic-to-table routing from topicconf/topic_table.properties under the configured path
 * into a process-wide map, built once through getInstance(). Each properties section becomes a
 * topic entry holding its partition count and a list of upper-cased table patterns. A section
 * named partitioner supplies the partitioner class name instead. The map, class name and context
 * are static, so all callers share them; clearInstance() empties the map so the next getInstance()
 * reads the file again, while the class name kept from the first load stays.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import com.huawei.gauss.logicrep.sdk.LogicRepContext;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.sdk.TopicAndTableMapInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicAndTableMapping implements TopicAndTableMapInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(TopicAndTableMapping.class);

    public static final String PARTITIONER_CLASS="partitioner.class";

    // initial map size.
    private static final int INIT_MAP_SIZE = 16;

    // initial list size.
    private static final int INIT_LIST_SIZE = 16;

    private static final String PARTITION_NUM="partition.num";

    private static final String TABLE_NAME="table.name";

    private static final String PARTITIONER_SECTION = "partitioner";

    private static final String PARTITIONER_CLASS_NAME = "class.name";

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance() sees a fully
     * loaded instance.
     */
    private static volatile TopicAndTableMapping instance = null;

    private static final byte[] LOCK = new byte[0];

    /**
     * Keyed by section name; load() adds to it without clearing first, so entries are removed only
     * through clearInstance().
     */
    private static Map<String, TopicInfo> topicToTable = new ConcurrentHashMap<String, TopicInfo>(INIT_MAP_SIZE);

    /**
     * Set by the first load that finds partitioner/class.name, and not reset by clearInstance().
     */
    private static String partClassName = null;

    private static LogicRepContext context =null;

    private TopicAndTableMapping(){ }

    public static TopicAndTableMapping getInstance(LogicRepContext repContext) throws Exception {
        if (instance == null) {

            synchronized (LOCK) {
                if (instance == null) {
                    // The context is taken by the call that loads; later calls ignore their
                    // argument until clearInstance() resets the instance.
                    context = repContext;
                    TopicAndTableMapping mapping = new TopicAndTableMapping();
                    // The instance is published only once load() has filled the mapping, and a
                    // failed load leaves it unset so the next call loads again.
                    mapping.load();
                    instance = mapping;
                }
            }
        }

        return instance;
    }

    public  void clearInstance(){
        synchronized (LOCK) {
            instance = null;
            // Cleared under the lock, so a getInstance() running at the same time loads after it.
            topicToTable.clear();
        }
    }

    public Map<String, TopicInfo> getTopicToTable() {
        return topicToTable;
    }

    private  void load() throws Exception {

        // The path comes from the static context, so getInstance() has to assign it before load()
        // runs.
        String path = context.getConfigInfo().getConfigPath()
                + File.separator + "topicconf"
                + File.separator + "topic_table.properties";

        try {
            PropertyParse proParse = new PropertyParse(path);

            parseSection(proParse.getSections().entrySet(), path);

        } catch (Exception e) {
            // Any failure, including a missing file or a non-numeric partition.num, is logged and
            // rethrown wrapped with the invalid-path error code.
            LOGGER.error("{} failed to load topic and table Mapping configuration files,the path={}.",
                    LogicRepErrorCode.ERR_TOPICTABLEFILE_PATH_INVALID, path, e);
            throw new LogicrepKafkaException(LogicRepErrorCode.ERR_TOPICTABLEFILE_PATH_INVALID
            + "failed to load topic and table Mapping configuration files,the path="
                    + path,e);
        }
    }

    private void parseSection(Set<Map.Entry<String, Properties>> set, String path) throws Exception{

        for (Map.Entry<String, Properties>  entry : set) {
            String sectionName = entry.getKey();
            Properties sectionProperties = entry.getValue();

            TopicInfo topicInfo = new TopicInfo();
            List<String> tableList = new ArrayList<String>(INIT_LIST_SIZE);

            for(Map.Entry<Object,Object> prop: sectionProperties.entrySet()){
                String propName = (String) prop.getKey();
                String propValue = (String)prop.getValue();

                // Section and key names match case-insensitively; the break skips any keys of the
                // partitioner section not yet read.
                if(sectionName.equalsIgnoreCase(PARTITIONER_SECTION) && propName.equalsIgnoreCase(PARTITIONER_CLASS_NAME)){
                    if(getPartClassName() == null) {
                        setPartClassName(propValue);
                    } else if (getPartClassName().equals(propValue) == false){
                        LOGGER.warn("topic_table.properties: partitioner class.name not support dynamic reloading");
                    }
                    break;
                }

                if(propName.compareToIgnoreCase(PARTITION_NUM)==0){
                    // A non-numeric value throws NumberFormatException here, which load() catches
                    // and wraps.
                    topicInfo.setPartitionNum(Integer.parseInt(propValue));
                }else if(propName.compareToIgnoreCase(TABLE_NAME)==0){
                    // For example "orders, user_*" yields ORDERS and USER_.*: each name is
                    // trimmed, each asterisk becomes the regex any-sequence, and the result is
                    // upper-cased.
                    String[] tableArray = propValue.split(",");
                    for(String tableName : tableArray){
                        String trimTable = tableName.trim();
                        if(trimTable.contains("*")){
                            trimTable = trimTable.replace("*",".*");
                        }
                        tableList.add(trimTable.toUpperCase(Locale.ENGLISH));
                    }
                    // The same list is reused within a section, so a second key differing from
                    // table.name only in case appends to it.
                    topicInfo.setTables(tableList);
                }else{
                    LOGGER.info("Unrecognized configuration items in topic_table.properties file, the key={}.",propName);
                }
            }
            // Sections with no table.name key, such as a partitioner section that has only
            // class.name, are left out of the map.
            if(topicInfo.getTables()!=null && topicInfo.getTables().size()>0){
                topicToTable.put(sectionName, topicInfo);
            }

        }
    }

    public String getPartClassName() {
        return partClassName;
    }

    public void setPartClassName(String partClassName) {
        TopicAndTableMapping.partClassName = partClassName;
    }
}
