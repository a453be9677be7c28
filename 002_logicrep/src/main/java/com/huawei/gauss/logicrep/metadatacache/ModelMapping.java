/*
 * Reads the replication configuration XML files and keeps, for one file, its replication name, its
 * source and destination data source pair, its filtered users and its table mappings.
 * getRepModelMapping loads every file in the repconf folder under RepOptions.getConfPath() and
 * picks the one whose repName matches RepOptions.getRepName(), ignoring case. Each file is parsed
 * by loadChild, the DOMResourceLoader override that walks the root's direct children and hands
 * tableMapping elements to loadTableMapping. Once a mapping is chosen, checkDatasourceInfo looks
 * up both data source names in DatasourceInfoCache and stores the matches there.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.om.StringUtil;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModelMapping extends DOMResourceLoader{

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelMapping.class);

    /**
     * Filled in document order, one entry per tableMapping element; setTableMapList replaces the
     * whole list rather than merging into it.
     */
    private List<TableMapInfoImpl> tableMapList = new ArrayList<TableMapInfoImpl>();//多张表
    private RepDatasourceInfo repDSInfo = new RepDatasourceInfo();
    /**
     * One UserInfo per userInfo element, in file order; getFilteredUserNames derives upper-case
     * names from it.
     */
    private List<UserInfo> filteredUserList = new ArrayList<UserInfo>();
    /**
     * Stays empty when the file has no repNameInfo element, since loadChild assigns it only on
     * that tag.
     */
    private String repName = "";
    /**
     * Set by getRepModelMapping from the file's bare name, not its full path.
     */
    private String fileName = "";
    /**
     * Not read from the XML; it only changes through setDstDatabaseType.
     */
    private String dstDatabaseType = "";

    public ModelMapping(String filePath) throws LogicrepExceptionImpl {
        super(filePath);
    }

    public void setTableMapList(List<TableMapInfoImpl> tableMapList) {
        this.tableMapList = tableMapList;
    }

    public void setFilteredUserList(List<UserInfo> filteredUserList) {
        this.filteredUserList = filteredUserList;
    }

    /**
     * Returns null when the folder holds files but none carries the current repName;
     * ModelMappingManager.init treats that null as a mismatch.
     */
    public static ModelMapping getRepModelMapping() throws Exception
    {
        ModelMapping repModelMapping = null;
        try {
            // 遍历repconf目录下的所有配置文件，查找与当前repName匹配的配置
            String path = RepOptions.getConfPath() + File.separator + "repconf";
            File file = new File(path);
            // listFiles gives null when the path is missing or is not a folder, and an empty array
            // when the folder is empty; both cases fail.
            File[] tempList = file.listFiles();
            if (tempList == null || tempList.length == 0) {
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_REPCONF_PATH_INVALID
                    + "Can't find any replication config file in " + path);
            }
            // Every listed entry is loaded, even after a match, so a repName shared by two files
            // is caught; one file that fails to load stops the whole search.
            for (File tempFile : tempList) {
                ModelMapping modelMapping = new ModelMapping(tempFile.getPath());
                modelMapping.setFileName(tempFile.getName());
                modelMapping.loadResource();
                // The match ignores case: a repNameInfo name of rep1 matches a configured name of
                // REP1.
                if(modelMapping.getRepName().equalsIgnoreCase(RepOptions.getRepName())) {
                    // A second match means two files claim the same replication name.
                    if(repModelMapping != null) {
                        throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_REPNAME_DUPLICATED
                            + "repName duplicated in different replication config file");
                    }
                    repModelMapping = modelMapping;
                }
            }
        } catch (Exception e) {
            // The catch also takes the LogicrepExceptionImpl thrown above, so every failure leaves
            // as ERR_READ_REP_CONF_EXCEPTION with the first error as its cause.
            LOGGER.error("{} Exception occurred when reading replication configuration files",
                LogicRepErrorCode.ERR_READ_REP_CONF_EXCEPTION, e);
            throw new LogicrepExceptionImpl(
                LogicRepErrorCode.ERR_READ_REP_CONF_EXCEPTION + "Exception occurred when reading replication configuration files", e);
        }
        return repModelMapping;
    }

    /**
     * Builds one TableMapInfoImpl from the element's attributes, then sorts its direct children:
     * column elements nested in ignoreUpdatecolumns or ignoreInsertcolumns go to the ignore lists,
     * direct column children become column mappings, and other tags are skipped.
     */
    private void loadTableMapping(Element element) {
        TableMapInfoImpl tableMapInfo = TableMapInfoImpl.parse(element);
        NodeList tableChild = element.getChildNodes();
        for (int j = 0; j < tableChild.getLength(); j++) {
            Node tablenode = tableChild.item(j);
            // Skips text and comment nodes, such as the whitespace between tags.
            if (tablenode instanceof Element) {
                Element tableelement = (Element) tablenode;
                if ("ignoreUpdatecolumns".equals(tableelement.getTagName())) {
                    loadIgnoreUpdateColumns(tableMapInfo, tableelement);
                }
                if ("ignoreInsertcolumns".equals(tableelement.getTagName())) {
                    loadIgnoreInsertColumns(tableMapInfo, tableelement);
                }
                if ("column".equals(tableelement.getTagName())) {
                    ColumnMapInfoImpl columnMapInfo = ColumnMapInfoImpl.parse(tableelement);
                    tableMapInfo.addColumnToList(columnMapInfo);
                }
            }
        }
        // The table is added only after all its children are read, so the list never holds a
        // partly filled table.
        tableMapList.add(tableMapInfo);
    }

    /**
     * Only column elements directly under this element count; deeper nesting is not searched.
     */
    private void loadIgnoreUpdateColumns(TableMapInfoImpl tableMapInfo, Element element){
        NodeList tableChild = element.getChildNodes();
        for (int j = 0; j < tableChild.getLength(); j++) {
            Node tablenode = tableChild.item(j);
            if (tablenode instanceof Element) {
                Element tableelement = (Element) tablenode;
                if ("column".equals(tableelement.getTagName())) {
                    ColumnMapInfoImpl columnMapInfo = ColumnMapInfoImpl.parse(tableelement);
                    tableMapInfo.addIgnoreUpdateColumns(columnMapInfo);
                }
            }
        }
    }

    /**
     * Same walk as loadIgnoreUpdateColumns, but it fills the insert ignore list.
     */
    private void loadIgnoreInsertColumns(TableMapInfoImpl tableMapInfo, Element element){
        NodeList tableChild = element.getChildNodes();
        for (int j = 0; j < tableChild.getLength(); j++) {
            Node tablenode = tableChild.item(j);
            if (tablenode instanceof Element) {
                Element tableelement = (Element) tablenode;
                if ("column".equals(tableelement.getTagName())) {
                    ColumnMapInfoImpl columnMapInfo = ColumnMapInfoImpl.parse(tableelement);
                    tableMapInfo.addIgnoreInsertColumns(columnMapInfo);
                }
            }
        }
    }

    /**
     * Reads only the root's direct children, and index counts the datasourceInfo elements so that
     * the file must have exactly one.
     */
    @Override
    protected void loadChild(Element root) throws Exception {
        NodeList child = root.getChildNodes();
        int index = 0;
        for (int loop = 0, len = child.getLength(); loop < len; loop++) {
            Node node = child.item(loop);
            if (node instanceof Element == false) {
                continue;
            }
            Element element = (Element) node;
            if ("repNameInfo".equals(element.getTagName())) {
                // A later repNameInfo overwrites an earlier one; only an empty name fails the
                // load.
                repName = DstMapRepName.parse(element).getName();
                if(StringUtil.isEmpty(repName)) {
                    LOGGER.error("{} every file of model mapping xml must have one repNameInfo.",LogicRepErrorCode.ERR_REPNAME_MISSED);
                    throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_REPNAME_MISSED + "every file of model mapping xml must have one repNameInfo.");
                }
            } else if ("datasourceInfo".equals(element.getTagName())) {
                repDSInfo = RepDatasourceInfo.parse(element);
                // The element is parsed before the count check, so a second datasourceInfo fails
                // the load. A file with no datasourceInfo fails after the loop.
                if (++index != 1){
                    LOGGER.error("{} every file of model mapping xml must have one datasource info.",LogicRepErrorCode.ERR_DATASOURCEINFO_MISSED);
                    throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DATASOURCEINFO_MISSED + "every file of model mapping xml must have one datasource info.");
                }
            } else if ("userInfo".equals(element.getTagName())) {
                // Any number of userInfo elements is accepted, including none.
                filteredUserList.add(UserInfo.parse(element));
            } else if ("tableMapping".equals(element.getTagName())) {
                loadTableMapping(element);
            }
        }
        if (index == 0) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DATASOURCEINFO_MISSED + "every file of model mapping xml must have one datasource info.");
        }
    }

    /**
     * Runs two separate linear scans of the cache's list, one for srcName and one for dstName;
     * each compares ignoring case and stops at the first match, and one entry may serve both
     * sides. Example: with the list [SRC_DB, DST_DB], srcName SRC_DB sets index 0 as the source,
     * then dstName DST_DB sets index 1 as the destination.
     */
    public void checkDatasourceInfo() throws Exception {
        DatasourceInfoCache datasourceInfoCache = DatasourceInfoCache.getInstance();
        List<DataSourceInfoImpl> dsInfoList = datasourceInfoCache.getDataSourceInfoList();
        int dsInfoIndex = 0, index = 0;
        for (; dsInfoIndex < dsInfoList.size(); dsInfoIndex++) {
            if (repDSInfo.getSrcName().equalsIgnoreCase(dsInfoList.get(dsInfoIndex).getDsName())) {
                datasourceInfoCache.setSrcDatasourceInfo(dsInfoList.get(dsInfoIndex));
                break;
            }
        }
        // The loop index equals the list size only when no entry matched, so an empty list fails
        // here on the source name.
        if (dsInfoIndex == dsInfoList.size()) {
            LOGGER.error("{} not found srcDsName={} in datasource.properties, please check" +
                    " datasource.properties and repconf_db.xml.", LogicRepErrorCode.ERR_DBNAME_MISMATCH, repDSInfo.getSrcName());
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DBNAME_MISMATCH +
                    "not found srcDsName=" + repDSInfo.getSrcName() + " in datasource.properties,please check datasource.properties and repconf_db.xml.");
        }
        // The source is already stored in the cache at this point, so a missing destination leaves
        // that assignment in place when the exception is thrown.
        for (; index < dsInfoList.size(); index++) {
            if (repDSInfo.getDstName().equalsIgnoreCase(dsInfoList.get(index).getDsName())) {
                datasourceInfoCache.setDstDatasourceInfo(dsInfoList.get(index));
                break;
            }
        }
        if (index == dsInfoList.size()) {
            LOGGER.error("{} not found dstDsName={} in datasource.properties, please check" +
                    " datasource.properties and repconf_db.xml.", LogicRepErrorCode.ERR_DBNAME_MISMATCH, repDSInfo.getDstName());
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DBNAME_MISMATCH +
                    "not found dstDsName=" + repDSInfo.getDstName() + " in datasource.properties,please check datasource.properties and repconf_db.xml.");
        }
    }

    public String getDstDatabaseType() {
        return dstDatabaseType;
    }

    public void setDstDatabaseType(String dstDatabaseType) {
        this.dstDatabaseType = dstDatabaseType;
    }

    /**
     * Returns the live list, so changes a caller makes show in this mapping.
     */
    public List<TableMapInfoImpl> getTableMapList() {
        return tableMapList;
    }

    /**
     * An out-of-range index throws from List.get; unlike TableMapInfoImpl.getColumnMap, this
     * method has no null return.
     */
    public TableMapInfoImpl getTableMap(int index) {
        return tableMapList.get(index);
    }

    /**
     * An instance that never read a datasourceInfo still holds the default object, whose names are
     * null.
     */
    public RepDatasourceInfo getMapDatasource() {
        return repDSInfo;
    }

    public List<UserInfo> getFilteredUserList() {
        return filteredUserList;
    }

    /**
     * Builds a new list on each call, upper-casing with Locale.ENGLISH so the result does not
     * depend on the JVM's default locale; an empty filtered list gives an empty result.
     */
    public List<String> getFilteredUserNames() {
        List<String> userNames = new ArrayList<>();
        if(filteredUserList.size() >0) {
            for(UserInfo userInfo : filteredUserList) {
                userNames.add(userInfo.getUserName().toUpperCase(Locale.ENGLISH));
            }
        }
        return userNames;
    }

    /**
     * Returns source table names only, upper-cased the same way; a table mapped twice appears
     * twice.
     */
    public List<String> getTableNames() {
        List<String> tableNames = new ArrayList<>();
        if(tableMapList.size()>0) {
            for(TableMapInfoImpl tableMapInfo : tableMapList) {
                tableNames.add(tableMapInfo.getSrcTableName().toUpperCase(Locale.ENGLISH));
            }
        }
        return tableNames;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRepName() {
        return repName;
    }
}
