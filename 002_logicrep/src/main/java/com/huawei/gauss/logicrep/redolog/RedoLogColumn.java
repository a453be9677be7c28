package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.sdk.DataType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

/**
 * class of redo log of each column
 *
 */
public class RedoLogColumn extends RedoLogElement {
    /** the column type is none*/
    public static final int COLUMN_TYPE_NONE = 0;
    /** the column type is int*/
    public static final int COLUMN_TYPE_INT = 1;
    /** the column type is long*/
    public static final int COLUMN_TYPE_LONG = 2;
    /** the column type is varchar*/
    public static final int COLUMN_TYPE_VARCHAR = 3;

    private static final int VARC_SIZE_LEN = 2;

    /**
     * Maps each supported SQL type code to a value category; typeTransfer rejects codes missing
     * from this map.
     */
    private static HashMap<Integer, Integer> dataTypeMapInteger;

    private static final int NUMBER = 1;
    private static final int FLOAT = 2;
    private static final int CHARACTER = 3;
    private static final int BINARY = 4;
    private static final int DATETIME = 5;
    private static final int INTERVAL = 6;


    private static final int FLAG_ARRAY = 0x0400;

    /**
     * In CSF form the leading type byte is 0xFF for null, 0xFE for an extended length, and
     * otherwise the data length itself.
     */
    private static final short CSF_NULL_FLAG = 0xFF;
    private static final short CSF_VARLEN_EX = 0xFE;
    /**
     * A columnSize equal to this means the column is null.
     */
    private static final int GS_NULL_VALUE_LEN = 0xFFFF;
    static {
        dataTypeMapInteger = new HashMap<Integer, Integer>();

        // 数字类型 NUMBER
        dataTypeMapInteger.put(DataType.GS_INTEGER, NUMBER);
        dataTypeMapInteger.put(DataType.GS_BIGINT, NUMBER);
        dataTypeMapInteger.put(DataType.GS_BOOLEAN, NUMBER);
        dataTypeMapInteger.put(DataType.GS_UINT32, NUMBER);

        // 浮点型 FLOAT
        dataTypeMapInteger.put(DataType.GS_NUMBER, FLOAT);
        dataTypeMapInteger.put(DataType.GS_REAL, FLOAT);
        dataTypeMapInteger.put(DataType.GS_DECIMAL, FLOAT);
        dataTypeMapInteger.put(DataType.GS_NUMBER2, FLOAT);

        // 字符串类型 CHARACTER
        dataTypeMapInteger.put(DataType.GS_CHAR, CHARACTER);
        dataTypeMapInteger.put(DataType.GS_VARCHAR, CHARACTER);
        dataTypeMapInteger.put(DataType.GS_STRING, CHARACTER);

        // 二进制类型 BINARY
        dataTypeMapInteger.put(DataType.GS_CLOB, BINARY);
        dataTypeMapInteger.put(DataType.GS_BINARY, BINARY);
        dataTypeMapInteger.put(DataType.GS_VARBINARY, BINARY);
        dataTypeMapInteger.put(DataType.GS_IMAGE, BINARY);
        dataTypeMapInteger.put(DataType.GS_BLOB, BINARY);
        dataTypeMapInteger.put(DataType.GS_RAW, BINARY);
        // 时间类型 DATETIME
        dataTypeMapInteger.put(DataType.GS_DATE, DATETIME);
        dataTypeMapInteger.put(DataType.GS_TIMESTAMP, DATETIME);
        dataTypeMapInteger.put(DataType.GS_TIMESTAMP_TZ, DATETIME);
        dataTypeMapInteger.put(DataType.GS_TIMESTAMP_TZ_FAKE, DATETIME);
        dataTypeMapInteger.put(DataType.GS_TIMESTAMP_LTZ, DATETIME);
        // 间隔类型 INTERVAL
        dataTypeMapInteger.put(DataType.GS_INTERVAL_YM, INTERVAL);
        dataTypeMapInteger.put(DataType.GS_INTERVAL_DS, INTERVAL);

    }

    private byte[] valueBuffer;
    private int type;
    private int sqlType;
    private int id;
    private int dataOffset;
    private int bitmapOffset;
    private int columnSize;
    private Object value;
    private int flag;
    private boolean isCsf;
    private boolean isColSizeZero = false;

    /**
     * create a instance of RedoLogColumn
     * @param buffer the buffer to contain the redo log information
     * @param offset offset in the buffer
     * @param columnSize the size of the column
     */
    public RedoLogColumn(byte[] buffer, long offset, int columnSize) {
        this.buffer = buffer;
        this.offset = offset;
        this.columnSize = columnSize;
        // Type -1 marks a column whose bytes are copied raw using columnSize. The other
        // constructors leave type 0, so load parses their type from the buffer.
        this.type = -1;
        this.size = -1;
    }

    /**
     * create a instance of RedoLogColumn
     * @param buffer the buffer to contain the redo log information
     * @param offset offset in the buffer
     * @param bitmapOffset offset in the bitmap
     * @param dataOffset offset in the data
     */
    public RedoLogColumn(byte[] buffer, long offset, int bitmapOffset, int dataOffset) {
        this.buffer = buffer;
        this.offset = offset;
        this.dataOffset = dataOffset;
        this.bitmapOffset = bitmapOffset;
        this.size = -1;
    }

    /**
     * create a instance of RedoLogColumn
     * @param buffer the buffer to contain the redo log information
     * @param offset offset in the buffer
     * @param isCsf flag of the csf，indicate whether this type of redo log is csf
     * @param dataOffset offset in the data
     */
    public RedoLogColumn(byte[] buffer, long offset, boolean isCsf, int dataOffset) {
        this.buffer = buffer;
        this.offset = offset;
        this.dataOffset = dataOffset;
        this.isCsf = isCsf;
        this.size = -1;
    }

    /**
     * load redo log of each column to the buffer
     * @return 0
     * @throws LogicrepExceptionImpl the SQL type of the column is not supported
     */
    @Override
    public int load() throws LogicrepExceptionImpl {
        if (this.type != -1) {
            if (this.isCsf) {
                loadTypeForCsf();
                loadDataForCsf();
            } else {
                loadType();
                loadData();
            }
        } else {
            // A zero-size column gets one zero byte plus isColSizeZero, so converters return "" or
            // 0 without decoding it.
            if (this.columnSize == 0) {
                this.valueBuffer = new byte[1];
                this.valueBuffer[0] = (byte) 0;
                this.isColSizeZero = true;
            } else if (this.columnSize == GS_NULL_VALUE_LEN) {
                this.valueBuffer = null;
            } else {
                this.valueBuffer = Arrays.copyOfRange(this.buffer, (int) this.offset, (int) this.offset + columnSize);
            }
        }
        typeTransfer();

        return 0;
    }

    /**
     * get the column size
     * @return the size of the column
     */
    public int getColSize() {
        // A varchar counts its 2-byte length prefix before align4. A fixed type counts 4 bytes per
        // type unit, e.g. type 2 takes 8 bytes.
        if (this.size != -1) {
            return RedoLogMember.align4((int) this.size + VARC_SIZE_LEN);
        } else {
            return type * 4;
        }
    }

    /**
     * get csf column sieze
     * @return size of the column
     */
    public int getColSizeForCsf() {
        return (int) this.size;
    }

    /**
     * get column Id
     * @return Id of the column
     */
    public int getId() {
        return this.id;
    }

    /**
     * get the column SQL type
     * @return SQL type of the Column
     */
    public int getSqlType() {
        return this.sqlType;
    }

    /**
     * get the column value
     * @return the column value
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * set the Id of the column
     * @param id Id of the column
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * set the SQL type of the column
     * @param sqlType SQL type of the column
     */
    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * get the flag of the column
     * @return flag of the column
     */
    public int getFlag() {
        return flag;
    }

    /**
     * set the flag of the column
     * @param flag set flag of the column
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    // load column type
    private void loadType() {
        this.type = RedoLogMember.fetchBitsByBitmap(this.buffer, this.bitmapOffset);
    }

    // load column type for csf
    private void loadTypeForCsf() {
        this.type = RedoLogMember.fetchUChar(this.buffer, this.dataOffset);
    }

    // load column data
    private void loadData() {
        if (this.type == COLUMN_TYPE_VARCHAR) {
            // Varchar layout: a 2-byte length, then that many data bytes.
            this.size = RedoLogMember.fetchShort(this.buffer, this.dataOffset);
            int varcharStart = this.dataOffset + VARC_SIZE_LEN;
            int varcharEnd = (int) (varcharStart + this.size);
            this.valueBuffer = new byte[varcharEnd - varcharStart];
            System.arraycopy(this.buffer, varcharStart, this.valueBuffer, 0, this.valueBuffer.length);
        } else if (this.type != COLUMN_TYPE_NONE) {
            // The type value counts 4-byte words: COLUMN_TYPE_INT copies 4 bytes, COLUMN_TYPE_LONG
            // 8.
            this.valueBuffer = new byte[type * 4];
            System.arraycopy(this.buffer, this.dataOffset, this.valueBuffer, 0, this.valueBuffer.length);
        } else {
            this.valueBuffer = null;
        }

    }

    // load column data for csf
    private void loadDataForCsf() {
        if (this.type == CSF_NULL_FLAG) {
            this.valueBuffer = null;
            // A null column still takes its type byte.
            this.size = 1;
        } else if (this.type == CSF_VARLEN_EX) {
            // Extended layout: type byte, 2-byte unsigned length, data. The size counts all three,
            // e.g. length 300 gives 303.
            this.size = RedoLogMember.fetchUshort(this.buffer, this.dataOffset + 1);
            int varcharStart = this.dataOffset + VARC_SIZE_LEN + 1;
            int varcharEnd = (int) (varcharStart + this.size);
            this.valueBuffer = new byte[varcharEnd - varcharStart];
            System.arraycopy(this.buffer, varcharStart, this.valueBuffer, 0, this.valueBuffer.length);
            this.size += VARC_SIZE_LEN + 1;
        } else {
            // The type byte is the length; the size adds the type byte, e.g. 5 data bytes give 6.
            this.size = this.type;
            if (this.size == 0) {
                this.valueBuffer = new byte[1];
                this.valueBuffer[0] = (byte) 0;
                this.isColSizeZero = true;
            } else {
                this.valueBuffer = new byte[(int) this.size];
                System.arraycopy(this.buffer, this.dataOffset + 1, this.valueBuffer, 0, this.valueBuffer.length);
            }
            this.size += 1;
        }
    }

    // set the value of the column
    private void typeTransfer() throws LogicrepExceptionImpl {
        // Null is settled before the type lookup, so a null column of an unmapped type does not
        // throw.
        if (null == valueBuffer) {
            this.value = null;
            return;
        }
        Integer gsType = dataTypeMapInteger.get(sqlType);
        if (null == gsType) {
            throw new LogicrepExceptionImpl("this sqlType " + sqlType + " may be not support.");
        }

        switch (gsType.intValue()) {
            case NUMBER:
                this.value = getNumberDataType();
                break;
            case DATETIME:
                this.value = getDateTimeDataType();
                break;
            case CHARACTER:
                this.value = getCharacterDataType();
                break;
            case FLOAT:
                this.value = getFloatDataType();
                break;
            case BINARY:
                this.value = getBinaryDataType();
                break;
            case INTERVAL:
                this.value = getIntervalDataType();
                break;

            default:
                break;
        }

        // The raw bytes are dropped once converted; value is all that load leaves behind.
        this.valueBuffer = null;
    }

    private Object getIntervalDataType() {
        switch (this.sqlType) {
            case DataType.GS_INTERVAL_DS: {
                long intervalDS = BytesUtil.toLong(this.valueBuffer, ConfigManager.isBigEndianess());
                this.value = BytesUtil.intervalDayToString(intervalDS);
                break;
            }
            case DataType.GS_INTERVAL_YM: {
                long intervalYM = BytesUtil.toInt(this.valueBuffer, ConfigManager.isBigEndianess());
                this.value = BytesUtil.intervalToString(intervalYM);
                break;
            }
            default:
                break;
        }
        return this.value;
    }

    // set the value of time type
    private Object getDateTimeDataType() {
        switch (this.sqlType) {
            case DataType.GS_DATE:
            case DataType.GS_TIMESTAMP:
            case DataType.GS_TIMESTAMP_TZ_FAKE:
                this.value = BytesUtil.toDate(this.valueBuffer, ConfigManager.isBigEndianess());
                break;
            case DataType.GS_TIMESTAMP_LTZ:
                this.value = BytesUtil.toLocalTimestamp(this.valueBuffer, ConfigManager.isBigEndianess());
                break;
            case DataType.GS_TIMESTAMP_TZ:
                this.value = BytesUtil.toTimestampTZ(this.valueBuffer, ConfigManager.isBigEndianess());
                break;
            default:
                break;
        }
        return this.value;
    }

    // set the vlue of binary type
    private Object getBinaryDataType() {
        switch (this.sqlType) {
            case DataType.GS_BINARY:
            case DataType.GS_VARBINARY:
            case DataType.GS_RAW:
                this.value = this.valueBuffer;
                break;
            case DataType.GS_CLOB:
            case DataType.GS_BLOB:
            case DataType.GS_IMAGE: {
                RedoLobLocator lobLocator = new RedoLobLocator(this.valueBuffer);
                lobLocator.load();
                // LOB data is resolved through the locator and needs sid set before load.
                this.value = lobLocator.loadLobData(this.sqlType, this.sid);
                break;
            }

            default:
                break;
        }
        return this.value;
    }

    // set the value of character type
    private Object getCharacterDataType() {
        switch (this.sqlType) {
            case DataType.GS_CHAR:
            case DataType.GS_VARCHAR:
            case DataType.GS_STRING:
                // Array values are stored as a LOB locator and are parsed with the session id.
                if ((this.flag & FLAG_ARRAY) != 0) {
                    RedoLobLocator lobLocator = new RedoLobLocator(this.valueBuffer);
                    lobLocator.load();
                    this.value = lobLocator.parseLobDataForArray(this.sid);
                } else if (isColSizeZero) {
                    this.value = "";
                } else {
                    this.value = BytesUtil.toString(this.valueBuffer);
                }
                break;
            default:
                break;
        }
        return this.value;
    }

    // set the value of float type
    private Object getFloatDataType() throws LogicrepExceptionImpl {
        switch (this.sqlType) {
            case DataType.GS_REAL:
                // The Java type of value depends on the destination ds.type: a String for the type
                // named here, otherwise the double itself.
                String dsType = DatasourceInfoCache.getInstance().getDstDatasourceInfo().getString("ds.type");
                if ("oracle".equalsIgnoreCase(dsType)) {
                    this.value = String.valueOf(BytesUtil.toDouble(this.valueBuffer, ConfigManager.isBigEndianess()));
                } else {
                    this.value = BytesUtil.toDouble(this.valueBuffer, ConfigManager.isBigEndianess());
                }
                break;
            case DataType.GS_NUMBER:
            case DataType.GS_DECIMAL:
                if (isColSizeZero) {
                    // An Integer 0 here, not a BigDecimal.
                    this.value = 0;
                } else {
                    this.value = new BigDecimal(BytesUtil.toDecimal(this.valueBuffer,
                        ConfigManager.isBigEndianess()));
                }
                break;
            case DataType.GS_NUMBER2:
                this.value = new BigDecimal(BytesUtil.toNumber2(this.valueBuffer,
                    ConfigManager.isBigEndianess()));
                break;
            default:
                break;
        }
        return this.value;
    }

    private Object getNumberDataType() {
        switch (this.sqlType) {
            case DataType.GS_INTEGER:
            case DataType.GS_BOOLEAN:
                if ((this.flag & FLAG_ARRAY) != 0) {
                    RedoLobLocator lobLocator = new RedoLobLocator(this.valueBuffer);
                    lobLocator.load();
                    this.value = lobLocator.parseLobDataForArray(this.sid);
                } else {
                    this.value = BytesUtil.toInt(this.valueBuffer, ConfigManager.isBigEndianess());
                }
                break;
            case DataType.GS_BIGINT:
                this.value = BytesUtil.toLong(this.valueBuffer, ConfigManager.isBigEndianess());
                break;
            case DataType.GS_UINT32:
                this.value = BytesUtil.toUnsignedInt(this.valueBuffer, ConfigManager.isBigEndianess());
                break;
            default:
                break;
        }
        return this.value;
    }

}
