/*
 * Checks how KafkaReplayer turns column values and commit numbers into the JSON it sends, building
 * every SDK input as a dynamic proxy rather than from real metadata. The first test fills a
 * KafkaRepModel with five column ids and names, gives it a map of proxy Columns and compares the
 * data map that setColumnValues4Insert produces. The second test writes a one-topic file into a
 * temporary conf folder and configures a replayer through proxied context objects. It then puts a
 * MockProducer into the replayer's private producer field, replays one transaction and reads the
 * times from the first record sent. The mapping singleton that replay() loads is cleared
 * afterwards, so later tests read their own file.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.ConfigInfo;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.sdk.LogEntryInsert;
import com.huawei.gauss.logicrep.sdk.LogicRepContext;
import com.huawei.gauss.logicrep.sdk.MetadataInfo;
import com.huawei.gauss.logicrep.sdk.TableInfo;
import com.huawei.gauss.logicrep.sdk.Transaction;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How KafkaReplayer renders column values in a record's data.
 */
public class KafkaReplayerTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the topic file written
     * by one test is never seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The interface with each named method giving the value after its name. */
    private static <T> T stub(Class<T> type, Object... answers) {
        // The answers alternate between a method name and its value: stub(X.class, "getA", 1,
        // "getB", "b") makes getA() return 1 and getB() return "b". A method not named gets null,
        // and for a primitive return type the proxy then throws NullPointerException, so every
        // primitive getter the code under test calls must be listed.
        Map<Object, Object> byName = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            byName.put(answers[i], answers[i + 1]);
        }
        // The proxy implements only the given interface and is loaded by that interface's class
        // loader.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> byName.get(method.getName())));
    }

    /**
     * Only getSqlType is told apart, and every other method returns the value, so any getter the
     * replayer uses to read the value gets it.
     */
    private static Column column(int sqlType, Object value) {
        return (Column) Proxy.newProxyInstance(Column.class.getClassLoader(), new Class<?>[] {Column.class},
            (proxy, method, args) -> method.getName().equals("getSqlType") ? sqlType : value);
    }

    /**
     * Expected results for each type: the GS_DATE timestamp loses its .678 fraction, the
     * GS_TIMESTAMP one keeps it, and the BigDecimal 12.50 stays a JSON number with its scale. The
     * RAW bytes 1, 2, 3 become the Base64 text "AQID", and the null VARCHAR is written as null.
     */
    @Test
    public void rendersDatesNumbersBinaryAndNull() throws Exception {
        String[] names = {"D", "TS", "N", "B", "S"};
        Object[][] values = {{DataType.GS_DATE, Timestamp.valueOf("2024-01-02 03:04:05.678")},
            {DataType.GS_TIMESTAMP, Timestamp.valueOf("2024-01-02 03:04:05.678")},
            {DataType.GS_NUMBER, new BigDecimal("12.50")}, {DataType.GS_RAW, new byte[] {1, 2, 3}},
            {DataType.GS_VARCHAR, null}};
        // Position i holds column id i with names[i], and the column map is keyed by the same id,
        // so here ids and positions coincide.
        ColumnId2Name[] colPos2Id = new ColumnId2Name[names.length];
        HashMap<Integer, Column> columns = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            colPos2Id[i] = new ColumnId2Name();
            colPos2Id[i].setColumId(i);
            colPos2Id[i].setColumName(names[i]);
            columns.put(i, column((Integer) values[i][0], values[i][1]));
        }
        KafkaRepModel model = new KafkaRepModel();
        model.setColId2NameInfo(colPos2Id);
        model.setColumnNum(names.length);
        // Every method of this proxy returns the column map, so whichever accessor
        // setColumnValues4Insert uses for the columns gets it.
        LogEntryInsert insert = (LogEntryInsert) Proxy.newProxyInstance(LogEntryInsert.class.getClassLoader(),
            new Class<?>[] {LogEntryInsert.class}, (proxy, method, args) -> columns);
        LogEntry4Serial serial = new LogEntry4Serial();
        new KafkaReplayer().setColumnValues4Insert(serial, model, insert);
        // Serialized as replay() does, in name order.
        assertEquals("{\"B\":\"AQID\",\"D\":\"2024-01-02 03:04:05\",\"N\":12.50,\"S\":null,\"TS\":\"2024-01-02 03:04:05.678\"}",
            JSON.toJSONString(new TreeMap<>(serial.getData()), SerializerFeature.WriteMapNullValue));
    }

    /**
     * The commit number must give txTime down to the microsecond, and msgTime must fall between
     * the clock readings taken just before and just after replay.
     */
    @Test
    public void timesCarryTheirMicroseconds() throws Exception {
        // The single section [t] lists table U.T, which matches the user and table name that the
        // stub table below reports.
        Files.write(new File(tmp.newFolder("topicconf"), "topic_table.properties").toPath(),
            "[t]\npartition.num=1\ntable.name=U.T\n".getBytes(StandardCharsets.UTF_8));
        // The table has no columns, so the record carries only its header fields, including the
        // two times under test.
        TableInfo table = stub(TableInfo.class, "getUserId", 1L, "getTableId", 1L, "getUserName", "U",
            "getTableName", "T", "colSize", 0, "getColumnInfos", new HashMap<>());
        KafkaReplayer replayer = new KafkaReplayer();
        // The config path is the temporary root, under which the file above lies at
        // topicconf/topic_table.properties, and one entry is replayed per batch.
        replayer.configure(stub(LogicRepContext.class, "getMetadataInfo", stub(MetadataInfo.class,
            "getTableInfoByOid", table), "getConfigInfo", stub(ConfigInfo.class, "getDbInitTime", 0L,
            "getReplayBatchNum", 1, "getConfigPath", tmp.getRoot().getPath())));
        // With autoComplete true each send completes at once; the value serializer returns null
        // bytes, but history() still keeps the original value object, which the test later casts
        // to String.
        MockProducer<String, Object> producer = new MockProducer<>(true, new StringSerializer(), (topic, value) -> null);
        // Setting the private field by reflection puts the mock in place of any real producer, so
        // nothing is sent to a broker.
        Field prodInstance = KafkaReplayer.class.getDeclaredField("prodInstance");
        prodInstance.setAccessible(true);
        prodInstance.set(replayer, producer);
        // Every getOid call gives 1, and the stub MetadataInfo returns the U.T table for any oid.
        LogEntryInsert insert = stub(LogEntryInsert.class, "isDML", true, "getOid", 1L, "getTableOrgSCN", 0L,
            "getTableChgSCN", 0L, "getLogEntryType", (byte) 0, "getColumns", new HashMap<>());
        // committed 5 seconds and 123456 microseconds after the init time
        Transaction trx = stub(Transaction.class, "isDdl", false, "logEntrySize", 2, "getTrxSCN",
            (5L << 32) | (123456L << 12), "getLogEntry", insert);
        // Truncating to microseconds keeps the lower bound valid: msgTime has only six fraction
        // digits, so a message made within the same microsecond would otherwise parse as earlier
        // than an untruncated before.
        LocalDateTime before = LocalDateTime.now().truncatedTo(ChronoUnit.MICROS);
        // The finally block drops the mapping instance that replay() loaded even when replay
        // throws, so the next test does not inherit topic t.
        try {
            replayer.replay(Collections.singletonList(trx));
        } finally {
            TopicAndTableMapping.getInstance(null).clearInstance();
        }
        // No truncation is needed here, because the truncated msgTime can only be at or below the
        // true time, and the true time is at or before after.
        LocalDateTime after = LocalDateTime.now();
        JSONObject record = JSON.parseObject((String) producer.history().get(0).value());
        // The SCN holds 5 in the bits from 32 upward and 123456 in the bits from 12 upward (123456
        // is below 2^20, so it fits in bits 12 to 31). Only the seconds and the fraction are
        // checked, not the hours and minutes.
        assertTrue(record.toString(), record.getString("txTime").endsWith(":05.123456"));
        // The pattern has six fraction digits, so a msgTime written with any other precision fails
        // to parse and fails the test.
        LocalDateTime msgTime = LocalDateTime.parse(record.getString("msgTime"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"));
        assertTrue(record.toString(), !msgTime.isBefore(before) && !msgTime.isAfter(after));
    }
}
