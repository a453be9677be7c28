/*
 * Decodes hand-built byte arrays through RedoLogColumn and RedoLogLogicKey and checks the
 * resulting Java value for each SQL type. Some results depend on global settings: the destination
 * ds.type, the log file endianness, the JVM default zone and the database zone. The tests that
 * change the endianness or the JVM zone restore them in finally blocks.
 */
package com.huawei.gauss.logicrep.redolog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.DataType;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Column values decoded from their little-endian redo bytes into Java values, per SQL type.
 */
public class RedoLogColumnTest {
    /**
     * Wraps size bytes from offset 0 as a column, sets its SQL type, and lets load decode them
     * before getValue is read.
     */
    private static Object decode(int sqlType, byte[] bytes, int size) throws Exception {
        RedoLogColumn column = new RedoLogColumn(bytes, 0, size);
        column.setSqlType(sqlType);
        column.load();
        return column.getValue();
    }

    private static Object decode(int sqlType, byte[] bytes) throws Exception {
        return decode(sqlType, bytes, bytes.length);
    }

    /**
     * Little-endian buffer of the given size, used to lay out values as the redo bytes hold them.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Installs a destination datasource with only ds.type set, which changes how some types, such
     * as REAL, are returned.
     */
    private static void setDstType(String type) {
        Properties props = new Properties();
        props.setProperty("ds.type", type);
        DatasourceInfoCache.getInstance().setDstDatasourceInfo(new DataSourceInfoImpl("dst", props));
    }

    @Test
    public void numbersTextAndBytes() throws Exception {
        assertEquals(-7, decode(DataType.GS_INTEGER, le(4).putInt(-7).array()));
        assertEquals(1L << 40, decode(DataType.GS_BIGINT, le(8).putLong(1L << 40).array()));
        // All bits set, read as unsigned 32 bits, give 4294967295 rather than -1.
        assertEquals(4294967295L, decode(DataType.GS_UINT32, le(4).putInt(-1).array()));
        // sign and cell count 2, exponent 0, cells 12 and 3400 (base 10000)
        assertEquals(new BigDecimal("-12.34"), decode(DataType.GS_DECIMAL, new byte[] {5, 0, 12, 0, 0x48, 0x0D}));
        // Size 0 decodes a NUMBER as 0, whatever the array holds.
        assertEquals(0, decode(DataType.GS_NUMBER, new byte[1], 0));
        // non-negative zero exponent 193, cells 12 and 34 (base 100)
        assertEquals(new BigDecimal("12.34"), decode(DataType.GS_NUMBER2, new byte[] {(byte) 193, 12, 34}));
        // REAL comes back as a Double for one destination type and as its decimal text for the
        // other.
        setDstType("gauss");
        assertEquals(1.5, decode(DataType.GS_REAL, le(8).putDouble(1.5).array()));
        setDstType("oracle");
        assertEquals("1.5", decode(DataType.GS_REAL, le(8).putDouble(1.5).array()));
        assertEquals("abc", decode(DataType.GS_VARCHAR, "abc".getBytes()));
        // A CHAR of size 0 is the empty string, not null.
        assertEquals("", decode(DataType.GS_CHAR, new byte[1], 0));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) decode(DataType.GS_RAW, new byte[] {1, 2}));
        // Size 0xFFFF marks a null value, so no bytes are read from the empty array.
        assertNull(decode(DataType.GS_VARCHAR, new byte[0], 0xFFFF));
        try {
            // An unknown type code fails with an exception whose message contains the numeric
            // code.
            decode(DataType.GS_BASE + 99, new byte[1]);
            fail();
        } catch (LogicrepExceptionImpl e) {
            assertTrue(e.getMessage(), e.getMessage().contains("20099"));
        }
    }

    @Test
    public void datesAndIntervals() throws Exception {
        // microseconds since 2000-01-01 00:00:00 local time
        long micros = ((31L * 24 + 1) * 3600 + 2 * 60 + 3) * 1000000L + 456789;
        // 31 days, 1 hour, 2 minutes and 3 seconds after 2000-01-01 00:00:00 is 2000-02-01
        // 01:02:03; Timestamp.valueOf reads that text in the JVM default zone, matching the
        // local-time epoch.
        assertEquals(Timestamp.valueOf("2000-02-01 01:02:03.456789"),
                decode(DataType.GS_DATE, le(8).putLong(micros).array()));
        // -14 months print as -1-2: one year and two months, with the sign in front.
        assertEquals("-1-2", decode(DataType.GS_INTERVAL_YM, le(4).putInt(-14).array()));
        // 1 day 1:01:01 and 1 microsecond
        assertEquals("1 1:1:1.000001000", decode(DataType.GS_INTERVAL_DS, le(8).putLong(90061000001L).array()));
    }

    @Test
    public void realFollowsTheEndianType() throws Exception {
        // The bytes are built in ByteBuffer's default big-endian order, so they read as 1.5 only
        // once the endian setting is switched to big.
        setDstType("gauss");
        ConfigManager.setProperty("logfile.endian.type", "big");
        ConfigManager.parseEndianess();
        try {
            assertEquals(1.5, decode(DataType.GS_REAL, ByteBuffer.allocate(8).putDouble(1.5).array()));
        } finally {
            // Restores little-endian, the order the other tests write, because the setting is
            // global.
            ConfigManager.setProperty("logfile.endian.type", "little");
            ConfigManager.parseEndianess();
        }
    }

    @Test
    public void localTimestampInSummerTime() throws Exception {
        // The default zone is JVM-wide and other tests build expected values from it, so it is
        // saved and restored.
        TimeZone jvmZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The database zone is UTC while the JVM zone is two hours ahead in July, so converting
        // through the JVM zone alone would be off by two hours.
        RepOptions.setDbTimeZone("+00:00");
        try {
            // 2020-07-01 12:00 in the database zone, in microseconds since 2000-01-01 00:00 there
            Instant stored = Instant.parse("2020-07-01T12:00:00Z");
            long micros = ChronoUnit.MICROS.between(Instant.parse("2000-01-01T00:00:00Z"), stored);
            // The decoded timestamp must denote the same instant, whatever the JVM zone.
            assertEquals(stored, ((Timestamp) decode(DataType.GS_TIMESTAMP_LTZ, le(8).putLong(micros).array())).toInstant());
        } finally {
            TimeZone.setDefault(jvmZone);
        }
    }

    /**
     * A NULL key column must not shift the next one: column 0's size slot holds 0xFFFF, so it
     * takes no value bytes and column 1's four bytes start right at offset 68.
     */
    @Test
    public void keyColumnAfterANullOne() throws Exception {
        // key (column 0 NULL, column 1 = 5): count, pad, 16 ids from 4, 16 sizes from 36, values from 68
        byte[] key = le(72).putShort(0, (short) 2).putShort(6, (short) 1).putShort(36, (short) 0xFFFF)
                .putShort(38, (short) 4).putInt(68, 5).array();
        ArrayList<ColumnInfoImpl> columns = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            columns.add(new ColumnInfoImpl());
            columns.get(i).setColumnDataType(DataType.GS_INTEGER);
        }
        // The header is loaded first; the values are then decoded with the types of the given
        // column list, both INTEGER here.
        RedoLogLogicKey logicKey = new RedoLogLogicKey(key, 0);
        logicKey.loadHead();
        logicKey.loadColumns(columns);
        assertNull(logicKey.getColumns().get(0).getValue());
        assertEquals(5, logicKey.getColumns().get(1).getValue());
    }
}
