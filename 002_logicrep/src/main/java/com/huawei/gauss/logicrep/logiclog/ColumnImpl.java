/*
 * Holds one column value of a row change, together with its column id and SQL type code. Insert
 * and delete entries store these by column id and count COLUMN_BASE_SIZE plus the value size for
 * each one. equals compares values according to the SQL type, and hashCode mixes the value hash
 * with the type.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.DataType;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ColumnImpl implements Column {
    /**
     * Fixed per-column overhead added to an entry's size next to the value's own size, e.g. 8 + 24
     * = 32 for an 8-byte value.
     */
    static final int COLUMN_BASE_SIZE = 24;
    private int columnID;
    private Object value;
    private int sqlType;

    public Object getValue() {
        return value;
    }

    public void setValue(Object val) {
        value = val;
    }

    public int getColumnID() {
        return columnID;
    }

    public void setColumnID(int colID) {
        columnID = colID;
    }

    public int getSqlType() {
        return sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject == null || !(anObject instanceof ColumnImpl)) {
            return false;
        }
        ColumnImpl column = (ColumnImpl) anObject;
        Object rv = column.getValue();
        // A null value never equals anything, not even another null, unless both references are
        // the same column object.
        if (value == null || rv == null) {
            return false;
        }
        if (rv == value) {
            return true;
        }
        // Columns of different SQL types are never equal, even when the values match.
        if (column.getSqlType() != sqlType) {
            return false;
        }
        // compare the values according to their SQL type; large objects and floats never match
        switch (sqlType) {
            case DataType.GS_INTEGER:
            case DataType.GS_BOOLEAN:
                return ((Integer) value).equals((Integer) rv);
            case DataType.GS_BIGINT:
            case DataType.GS_UINT32:
                return ((Long) value).equals((Long) rv);
            case DataType.GS_REAL:
                return false;
            case DataType.GS_NUMBER:
            case DataType.GS_DECIMAL:
                // compareTo ignores scale, so 1.0 and 1.00 compare equal here.
                return ((BigDecimal) value).compareTo((BigDecimal) rv) == 0 ? true : false;
            case DataType.GS_DATE:
            case DataType.GS_TIMESTAMP:
            case DataType.GS_TIMESTAMP_TZ_FAKE:
            case DataType.GS_TIMESTAMP_LTZ:
            case DataType.GS_TIMESTAMP_TZ:
                return ((Timestamp) value).equals((Timestamp) rv);
            case DataType.GS_CHAR:
            case DataType.GS_VARCHAR:
            case DataType.GS_STRING:
            case DataType.GS_INTERVAL_YM:
            case DataType.GS_INTERVAL_DS:
                return ((String) value).equals((String) rv);
            case DataType.GS_BINARY:
            case DataType.GS_VARBINARY:
            case DataType.GS_RAW:
                return false;
            case DataType.GS_CLOB:
            case DataType.GS_BLOB:
            case DataType.GS_IMAGE:
                return false;
            default:
                return false;
        }
    }

    public int hashCode() {
        int basic = 31;
        int res = 1;
        // Example: a null value with sqlType 5 gives 31 * (31 * 1 + 0) + 5 = 966.
        res = basic * res + (value == null ? 0 : value.hashCode());
        res = basic * res + sqlType;
        return res;
    }
}
