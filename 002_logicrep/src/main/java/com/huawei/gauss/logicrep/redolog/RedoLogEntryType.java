/*
 * Integer codes for the type byte at offset 2 of each redo entry header, grouped by kind;
 * RedoLogEntry maps them to a builder and a completion rule.
 */
package com.huawei.gauss.logicrep.redolog;

/**
 * 
 * redolog 类型。
 * 
 */
public class RedoLogEntryType
{
	public static final int RD_ENTER_PAGE = 1;

    public static final int RD_LEAVE_PAGE = 2;


	public static final int RD_TX_BEGIN = 3;
	public static final int RD_TX_END = 4;

	//heap
	public static final int RD_HEAP_CHANGE_DIR = 38;
    public static final int RD_HEAP_INSERT = 39;
    public static final int RD_HEAP_UPDATE_INPLACE = 40;
    public static final int RD_HEAP_UPDATE_INPAGE = 41;
    public static final int RD_HEAP_INSERT_MIGR = 42;
    public static final int RD_HEAP_DELETE = 45;

    //lob
    public static final int RD_LOB_PUT_CHUNK = 132;

    //pcr
    public static final int RD_PCRH_INSERT = 155;
    public static final int RD_PCRH_DELETE = 156;
    public static final int RD_PCRH_UPDATE_INPLACE = 157;
    public static final int RD_PCRH_UPDATE_INPAGE = 158;

    //logicr
    public static final int RD_LOGICR_INSERT = 250;
    public static final int RD_LOGICR_UPDATE = 251;
    public static final int RD_LOGICR_DELETE = 252;
    public static final int RD_LOGICR_DDL = 253;

    /**
     * RD_LOGICR_ALL_DDL is reported as soon as its own entry loads, while RD_LOGIC_OPERATION
     * reports the DDL collected for the session.
     */
    public static final int RD_LOGICR_ALL_DDL = 254;

    public static final int RD_LOGIC_OPERATION = 255;

}
