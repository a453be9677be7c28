package com.huawei.gauss.logicrep.redolog.ddl;

/**
*  System table IDs.
*/
public enum SysTableId {
    SYS_TABLE_ID(0),
    SYS_COLUMN_ID(1),
    SYS_INDEX_ID(2),
    SYS_SEQ_ID(4),
    SYS_CONSDEF_ID(7),
    SYS_COMMENT_ID(15),
    SYS_PARTOBJECT_ID(22),
    SYS_PARTCOLUMN_ID(23),
    SYS_TABLEPART_ID(24),
    SYS_INDEXPART_ID(25),
    SYS_PARTSTORE_ID(35);

    private final int value;

    SysTableId (int value) {
        this.value = value;
    }

    public int getIntValue() {
        return this.value;
    }
}
