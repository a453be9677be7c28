package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.Column;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ColumnImpl implements Column {
    /**
     * Fixed per-column overhead added to an entry's size on top of the value's own size.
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

    /**
     * Two columns with a null value are never equal, not even to each other. Identity is checked
     * first, then the same value object, then a matching SQL type, and after that the value is
     * compared by type.
     */
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject == null || !(anObject instanceof ColumnImpl)) {
            return false;
        }
        ColumnImpl column = (ColumnImpl) anObject;
        Object rv = column.getValue();
        if (value == null || rv == null) {
            return false;
        }
        if (rv == value) {
            return true;
        }
        if (column.getSqlType() != sqlType) {
            return false;
        }
        // compare the values according to their SQL type; large objects and floats never match
        switch (sqlType) {
            case 20001:
            case 20017:
                return ((Integer) value).equals((Integer) rv);
            case 20002:
            case 20025:
                return ((Long) value).equals((Long) rv);
            case 20003:
                return false;
            case 20004:
            case 20005:
                // Uses compareTo, so scale is ignored: 1.0 and 1.00 count as equal.
                return ((BigDecimal) value).compareTo((BigDecimal) rv) == 0 ? true : false;
            case 20006:
            case 20007:
            case 20018:
            case 20019:
            case 20032:
                return ((Timestamp) value).equals((Timestamp) rv);
            case 20008:
            case 20009:
            case 20010:
            case 20021:
            case 20022:
                return ((String) value).equals((String) rv);
            case 20011:
            case 20012:
            case 20023:
                return false;
            case 20013:
            case 20014:
            case 20024:
                return false;
            default:
                return false;
        }
    }

    public int hashCode() {
        int basic = 31;
        int res = 1;
        // The hash combines only value and SQL type and leaves out the column id, like equals.
        res = basic * res + (value == null ? 0 : value.hashCode());
        res = basic * res + sqlType;
        return res;
    }
}
