/*
 * Carries the fields of a DDL log entry through plain getters and setters: user and table ids,
 * orgSCN and chgSCN plus a separate scn, an action code, a column count and a name. Two maps keyed
 * by Integer hold lists of insert and update entries. This class never allocates those maps, so
 * each subclass constructor creates the ones it fills, and a map that no constructor allocates
 * stays null.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryInsertImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryUpdateImpl;
import com.huawei.gauss.logicrep.sdk.LogEntryDDL;

import java.util.ArrayList;
import java.util.HashMap;

public class LogEntryDDLImpl extends LogEntryImpl implements LogEntryDDL {

    private long userID;
    private long tableID;
    private long orgSCN;
    private long chgSCN;
    private long action;
    /**
     * An int count, separate from the long columnCount that the modify-column subclass adds.
     */
    private int colCount;
    private long scn;
    private String name;
    /**
     * Null unless a subclass constructor or setInsert assigns it; getInsert returns the live map
     * itself, not a copy.
     */
    protected HashMap<Integer, ArrayList<LogEntryInsertImpl>> insert;
    /**
     * Follows the same rule as insert, so callers must check for null before iterating.
     */
    protected HashMap<Integer, ArrayList<LogEntryUpdateImpl>> update;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getTableID() {
        return tableID;
    }

    public void setTableID(long tableID) {
        this.tableID = tableID;
    }

    public long getOrgSCN() {
        return orgSCN;
    }

    public void setOrgSCN(long orgSCN) {
        this.orgSCN = orgSCN;
    }

    public long getChgSCN() {
        return chgSCN;
    }

    public void setChgSCN(long chgSCN) {
        this.chgSCN = chgSCN;
    }

    public long getAction() {
        return action;
    }

    public void setAction(long action) {
        this.action = action;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public long getScn() {
        return scn;
    }

    public void setScn(long scn) {
        this.scn = scn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<Integer, ArrayList<LogEntryInsertImpl>> getInsert() {
        return insert;
    }

    public void setInsert(HashMap<Integer, ArrayList<LogEntryInsertImpl>> insert) {
        this.insert = insert;
    }

    public HashMap<Integer, ArrayList<LogEntryUpdateImpl>> getUpdate() {
        return update;
    }

    public void setUpdate(HashMap<Integer, ArrayList<LogEntryUpdateImpl>> update) {
        this.update = update;
    }
}
