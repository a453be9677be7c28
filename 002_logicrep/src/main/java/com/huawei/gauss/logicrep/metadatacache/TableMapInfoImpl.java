/*
 * Holds one table mapping from the replication configuration: the source and destination table and
 * schema names, an ordered list of column mappings, and two lists of source columns to leave out
 * of inserts or updates. parse fills in the names from the element's attributes, then
 * ModelMapping.loadTableMapping adds the columns through the add methods. Callers query the lists
 * through ignored4Insert, ignored4Update and getColumnMap.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.om.StringUtil;
import com.huawei.gauss.logicrep.om.XmlParseUtils;
import com.huawei.gauss.logicrep.sdk.ColumnMapInfo;
import com.huawei.gauss.logicrep.sdk.ModelMappingInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class TableMapInfoImpl implements ModelMappingInfo {
    private String srcTableName ;
    /**
     * Filled from the srcSchema attribute and compared with the user name in
     * ModelMappingManager.getTableMapInfo.
     */
    private String srcUserName;
    private String dstTableName;
    private String dstUserName;

    /**
     * Keeps the order of the column elements in the file, and getColumnMap indexes into it by that
     * position.
     */
    private List<ColumnMapInfo> columnMapList = new ArrayList<ColumnMapInfo>();
    private List<ColumnMapInfo> ignoreUpdateColumns = new ArrayList<ColumnMapInfo>();
    private List<ColumnMapInfo> ignoreInsertColumns = new ArrayList<ColumnMapInfo>();

    public TableMapInfoImpl() {}

    public String getSrcTableName() {
        return srcTableName;
    }

    public void setSrcTableName(String srcTableName) {
        this.srcTableName = srcTableName;
    }

    public String getSrcUserName() {
        return srcUserName;
    }

    public void setSrcUserName(String srcUserName) {
        this.srcUserName = srcUserName;
    }

    public String getDstTableName() {
        return dstTableName;
    }

    public void setDstTableName(String dstTableName) {
        this.dstTableName = dstTableName;
    }

    public String getDstUserName() {
        return dstUserName;
    }

    public void setDstUserName(String dstUserName) {
        this.dstUserName = dstUserName;
    }

    public void addColumnToList(ColumnMapInfoImpl columnMapInfo) {
        columnMapList.add(columnMapInfo);
    }

    public void addIgnoreUpdateColumns(ColumnMapInfoImpl columnMapInfo) {
        ignoreUpdateColumns.add(columnMapInfo);
    }

    public void addIgnoreInsertColumns(ColumnMapInfoImpl columnMapInfo) {
        ignoreInsertColumns.add(columnMapInfo);
    }

    public List<ColumnMapInfo> getColumnMapInfoList() {
        return columnMapList;
    }

    public boolean hasColumnMapping(){
        // True when at least one column element was added.
        return columnMapList.size() > 0;
    }

    public List<ColumnMapInfo> getIgnoreUpdatecolumns() {
        return ignoreUpdateColumns;
    }

    public List<ColumnMapInfo> getIgnoreInsertColumns() {
        return ignoreInsertColumns;
    }

    public boolean ignored4Insert(String colName) {
        // Compares colName with each ignored source column ignoring case and stops at the first
        // hit; an empty list always gives false.
        for(ColumnMapInfo columnMapInfo : ignoreInsertColumns) {
            if(colName.equalsIgnoreCase(columnMapInfo.getSrcColumn())){
                return true;
            }
        }
        return false;
    }

    public boolean ignored4Update(String colName) {
        // Same check against the update ignore list.
        for(ColumnMapInfo columnMapInfo : ignoreUpdateColumns) {
            if(colName.equalsIgnoreCase(columnMapInfo.getSrcColumn())){
                return true;
            }
        }
        return false;
    }

    /**
     * Names go through StringUtil.normalizeName before they are stored.
     */
    public static TableMapInfoImpl parse(Element element) {
        // Only the four attributes are read here; child column elements are not looked at.
        TableMapInfoImpl tableMap = new TableMapInfoImpl();
        String srcTable = XmlParseUtils.getAttribute("srcTable", element);
        String srcSchema = XmlParseUtils.getAttribute("srcSchema", element);
        String dstTable = XmlParseUtils.getAttribute("dstTable", element);
        String dstSchema = XmlParseUtils.getAttribute("dstSchema", element);
        tableMap.setSrcTableName(StringUtil.normalizeName(srcTable));
        tableMap.setSrcUserName(StringUtil.normalizeName(srcSchema));
        tableMap.setDstTableName(StringUtil.normalizeName(dstTable));
        tableMap.setDstUserName(StringUtil.normalizeName(dstSchema));
        return tableMap;
    }

    public int columnMapSize() {
        return columnMapList.size();
    }

    public ColumnMapInfo getColumnMap(int id) {
        // Out-of-range ids give null: with two mappings, id 1 returns the second one and id 2
        // returns null.
        if(id >= 0 && id< columnMapList.size()) {
            return columnMapList.get(id);
        }else {
            return null;
        }
    }
}
