/*
 * A holder of a user id, a table id and an object id with getters and setters; nothing here checks
 * or links the values, and each one is 0 until its setter is called.
 */
package com.huawei.gauss.logicrep.metadatacache;

/**
 * One SYS_LOGIC_REPL row: a table whose changes are logged for replication.
 */
public class LogicrepInfo {
    private int userId;
    private int tableId;
    private int objectId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }
}
