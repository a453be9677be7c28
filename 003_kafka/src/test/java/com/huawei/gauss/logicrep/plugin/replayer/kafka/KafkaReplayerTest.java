package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.sdk.LogEntryInsert;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;

/**
 * How KafkaReplayer renders column values in a record's data.
 */
public class KafkaReplayerTest {
    private static Column column(int sqlType, Object value) {
        return (Column) Proxy.newProxyInstance(Column.class.getClassLoader(), new Class<?>[] {Column.class},
            (proxy, method, args) -> method.getName().equals("getSqlType") ? sqlType : value);
    }

    @Test
    public void rendersDatesNumbersBinaryAndNull() throws Exception {
        String[] names = {"D", "TS", "N", "B", "S"};
        Object[][] values = {{DataType.GS_DATE, Timestamp.valueOf("2024-01-02 03:04:05.678")},
            {DataType.GS_TIMESTAMP, Timestamp.valueOf("2024-01-02 03:04:05.678")},
            {DataType.GS_NUMBER, new BigDecimal("12.50")}, {DataType.GS_RAW, new byte[] {1, 2, 3}},
            {DataType.GS_VARCHAR, null}};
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
        LogEntryInsert insert = (LogEntryInsert) Proxy.newProxyInstance(LogEntryInsert.class.getClassLoader(),
            new Class<?>[] {LogEntryInsert.class}, (proxy, method, args) -> columns);
        LogEntry4Serial serial = new LogEntry4Serial();
        new KafkaReplayer().setColumnValues4Insert(serial, model, insert);
        // Serialized as replay() does, in name order.
        assertEquals("{\"B\":\"AQID\",\"D\":\"2024-01-02 03:04:05\",\"N\":12.50,\"S\":null,\"TS\":\"2024-01-02 03:04:05.678\"}",
            JSON.toJSONString(new TreeMap<>(serial.getData()), SerializerFeature.WriteMapNullValue));
    }
}
