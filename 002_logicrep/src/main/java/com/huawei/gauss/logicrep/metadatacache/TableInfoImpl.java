/*
 * Holds the metadata of one table: its columns indexed both by name and by position, its LOB and
 * key columns, its user, table and object ids, its two SCNs, and a cache of three RepModelInfo
 * entries chosen by log entry type. copyFrom makes one instance share another's collections and
 * cache array. lock and unlock go through a ReentrantLock that belongs to each instance.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.sdk.ColumnInfo;
import com.huawei.gauss.logicrep.sdk.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 表的信息
 */
public class TableInfoImpl implements TableInfo {
    /**
     * One cache slot per log entry type, so getSqlInfo and setSqlInfo accept only indexes 0 to 2.
     */
    private static final int SQL_NUM = 3;

    // 表的字段（按字段名索引）
    private HashMap<String, ColumnInfo> columnInfos = new HashMap<>();
    // 表的字段（按字段ID索引并且按照表中的顺序）
    private ArrayList<ColumnInfoImpl> columnInfosForId = new ArrayList<>();
    // LOB字段的ID
    private ArrayList<LobColumnInfo> lobColumnInfos = new ArrayList<>();
    // 表的键字段信息
    private ArrayList<ColumnInfo> keyColumnInfos = new ArrayList<>();
    // 表归属的用户ID
    private long userId;
    // 表ID
    private long tableId;
    // 对象号
    private long oId;
    // 表名
    private String tableName;
    // 用户名
    private String userName;
    // 表创建时的SCN
    private long orgScn;
    // 表的字段变化时的SCN
    private long chgScn;

    // 表的SQL cache（按照I、U、D分别存储）
    private RepModelInfo[] repModelInfos = new RepModelInfo[SQL_NUM];
    // 加锁，防止表修改
    private ReentrantLock lock = new ReentrantLock(false);

    // 把另外一个表信息拷贝到自己
    public void copyFrom(TableInfoImpl other) {
        // References are shared, not copied: after this call both objects point at the same maps,
        // lists and cache array, so a column added through one shows in the other. The lock is not
        // taken over.
        this.columnInfos = other.columnInfos;
        this.columnInfosForId = other.columnInfosForId;
        this.keyColumnInfos = other.keyColumnInfos;
        this.lobColumnInfos = other.lobColumnInfos;
        this.userId = other.userId;
        this.tableId = other.tableId;
        this.oId = other.oId;
        this.tableName = other.tableName;
        this.userName = other.userName;
        this.orgScn = other.orgScn;
        this.chgScn = other.chgScn;

        this.repModelInfos = other.repModelInfos;
    }

    // 获取表的字段数量
    public int colSize() {
        // Counts distinct names in the by-name map; a second column with the same name replaces
        // the first and is not counted again.
        return this.columnInfos.size();
    }

    public long getUserId() {
        return userId;
    }

    public long getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public long getOrgScn() {
        return orgScn;
    }

    public long getChgScn() {
        return chgScn;
    }

    public HashMap<String, ColumnInfo> getColumnInfos() {
        return columnInfos;
    }

    public void addColumnInfo(String colName, ColumnInfoImpl colInfo) {
        // Replaces any column already stored under colName.
        columnInfos.put(colName, colInfo);
    }

    public ArrayList<ColumnInfoImpl> getColumnInfosForId() {
        return columnInfosForId;
    }

    /**
     * Appends to the list, so columns must be added in id order for getColumnInfo, which looks up
     * by list position, to return the right one.
     */
    public void addColumnInfoForId(ColumnInfoImpl colInfo) {
        columnInfosForId.add(colInfo);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setOrgScn(long orgScn) {
        this.orgScn = orgScn;
    }

    public void setChgScn(long chgScn) {
        this.chgScn = chgScn;
    }

    public void lock() throws InterruptedException {
        // Waits for the lock but gives up with InterruptedException if the thread is interrupted;
        // the lock counts holds, so each successful call needs a matching unlock from the same
        // thread.
        lock.lockInterruptibly();
    }

    public void unlock() {
        lock.unlock();
    }

    // 根据类型获取Sql cache
    public RepModelInfo getSqlInfo(int logEntryType) {
        // A logEntryType outside 0 to 2 throws ArrayIndexOutOfBoundsException; an unset slot
        // returns null.
        return repModelInfos[logEntryType];
    }

    public void setSqlInfo(RepModelInfo sqlInfo, int logEntryType) {
        repModelInfos[logEntryType] = sqlInfo;
    }

    public boolean hasSqlInfo() {
        // Becomes true as soon as any one of the three slots is non-null.
        boolean judge = false;
        for(RepModelInfo repModelInfo : repModelInfos){
            if(repModelInfo != null){
                judge = true;
                break;
            }
        }
        return judge;
    }

    // 清除SQL Cache
    public void clearSqlInfo() {
        // A new array is assigned rather than emptying the old one, so another instance that
        // shares the array through copyFrom keeps its entries.
        repModelInfos = new RepModelInfo[SQL_NUM];
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    // 添加LOB字段信息
    public void putLobColumnId(int columnId, int columnType) {
        // Appended without a duplicate check, so the same column id can appear twice.
        LobColumnInfo lobColumn = new LobColumnInfo();
        lobColumn.setColumnId(columnId);
        lobColumn.setDataType(columnType);
        lobColumnInfos.add(lobColumn);
    }

    public long getOId() {
        return oId;
    }

    public void setOId(long obId) {
        oId = obId;
    }


    public ArrayList<LobColumnInfo> getLobColumnInfos() {
        return lobColumnInfos;
    }

    public void addPKColumnInfo(ColumnInfoImpl columnInfo) {
        keyColumnInfos.add(columnInfo);
    }

    /**
     * LOB类型字段的信息
     */
    public static class LobColumnInfo
    {
        int columnId;
        int dataType;

        public int getColumnId() {
            return columnId;
        }

        public void setColumnId(int columnId) {
            this.columnId = columnId;
        }

        public int getDataType() {
            return dataType;
        }

        public void setDataType(int argDataType) {
            this.dataType = argDataType;
        }
    }
    public ColumnInfo getColumnInfo(int colId) {
        // Range-checked by position: with three columns, colId 2 returns the last one, and colId 3
        // or -1 returns null.
        if(colId >= 0 && colId < columnInfosForId.size())
            return columnInfosForId.get(colId);
        else
            return null;
    }

    public ArrayList<ColumnInfo> getKeyColumnInfos() {
        return keyColumnInfos;
    }

    public boolean isPKColumn(ColumnInfo columnInfo) {
        // Matches by column id through a linear scan of the key list; the ColumnInfo objects
        // themselves are not compared.
        int colID = columnInfo.getId();
        int keySize = keyColumnInfos.size();
        for (int i = 0; i < keySize; i++) {
            if (keyColumnInfos.get(i).getId() == colID) {
                return true;
            }
        }
        return false;
    }
}
