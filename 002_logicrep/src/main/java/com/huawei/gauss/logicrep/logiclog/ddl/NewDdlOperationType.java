/*
 * Short codes 1 to 7 that name object kinds, of the same short type as the operationType field in
 * LogEntryNewDDLImpl.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

public class NewDdlOperationType {
    public static final short VIEW = 1;
    public static final short SEQUENCE = 2;
    public static final short SYNONYM = 3;
    public static final short COMMENT = 4;
    public static final short TABLE = 5;
    public static final short INDEX = 6;
    public static final short TABLESPACE = 7;
}
