/*
 * Logs the key-column values of change records, but only for tables listed in the configured
 * trace-table set, and writes them to the "tracetable" logger. printTraceInfo returns early on
 * null columns, an empty trace set or a table outside the set. It looks the table up by oid in
 * LogCatcher's metadata cache and checks membership on upper-cased user and table names.
 * getKeyColumnStr builds the logged text, and getColumnVal reads each key column's value from
 * either a map of Column objects or a list of RedoLogColumn objects.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.metadatacache.TableInfoImpl;
import com.huawei.gauss.logicrep.redolog.RedoLogColumn;
import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.ColumnInfo;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceInfoUtil {
    /**
     * The logger is named "tracetable" rather than after the class, so logging configuration must
     * use that name to route or silence this output.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("tracetable");

    /**
     * 若该表在跟踪表列表中，打印表信息及redoLogColumns中的主键列值<br>
     *
     * @param methodStr 方法名
     * @param oid oid
     * @param redoLogColumns redoLogColumns
     * @param <T> 泛型对象
     * @throws LogicrepExceptionImpl LogicrepExceptionImpl
     */
    public static <T> void printTraceInfo(String methodStr, long oid, T redoLogColumns) throws LogicrepExceptionImpl {
        if (redoLogColumns == null) {
            return;
        }

        Set<ConfigManager.TraceTableInfo> traceSet = ConfigManager.getTraceTables();
        if (traceSet == null || traceSet.isEmpty()) {
            return;
        }

        TableInfoImpl tableInfo = LogCatcher.getMetadataCache().getTableInfoByOid(oid, 0L, 0L);
        // Upper-casing with Locale.ENGLISH keeps the lookup key the same whatever the default
        // locale is.
        ConfigManager.TraceTableInfo traceTableInfo = new ConfigManager.TraceTableInfo(
            tableInfo.getUserName().toUpperCase(Locale.ENGLISH), tableInfo.getTableName().toUpperCase(Locale.ENGLISH));
        if (!traceSet.contains(traceTableInfo)) {
            return;
        }

        // 获取key column信息
        String keyColumnStr = getKeyColumnStr(tableInfo.getKeyColumnInfos(), redoLogColumns);
        // A null method name is logged as an empty prefix rather than the text "null".
        if (methodStr == null) {
            methodStr = "";
        }
        LOGGER.info("{}: userName={}, userId={}, tableName={}, tableId={}, oid={}, {}", methodStr,
                tableInfo.getUserName(), tableInfo.getUserId(), tableInfo.getTableName(), tableInfo.getTableId(),
                tableInfo.getOId(), keyColumnStr);
    }

    /**
     * With key columns ID = 5 and NAME having no value, the text grows to "keyColumns info: ID =
     * [5], , " and the trim leaves "keyColumns info: ID = [5], ". The early return for an empty
     * list matters, because otherwise the trim would cut the prefix's trailing ": ".
     */
    private static <T> String getKeyColumnStr(ArrayList<ColumnInfo> keyColumnInfos, T redoLogColumns) {
        StringBuilder keyColumnStr = new StringBuilder("keyColumns info: ");
        if (keyColumnInfos == null || keyColumnInfos.isEmpty()) {
            return keyColumnStr.toString();
        }

        for (ColumnInfo columnInfo : keyColumnInfos) {
            Object value = getColumnVal(redoLogColumns, columnInfo.getId());
            if (value != null) {
                keyColumnStr.append(columnInfo.getName()).append(" = [").append(value.toString()).append("]");
            }
            // The separator is added even when the value is null, so a missing value leaves an
            // empty slot between commas.
            keyColumnStr.append(", ");
        }
        int keyColStrLength = keyColumnStr.length();
        // Removes the final ", "; the loop has run at least once here, so the separator is
        // present.
        keyColumnStr.delete(keyColStrLength - 2, keyColStrLength);
        return keyColumnStr.toString();
    }

    /**
     * Returns null when no value is found, including for any container that is neither a Map nor a
     * non-empty ArrayList.
     */
    private static <T> Object getColumnVal(T redoLogColumns, int id) {
        if (redoLogColumns instanceof Map) {
            Map columnMap = (Map) redoLogColumns;
            // The int id is autoboxed to Integer, so a map keyed by another type, such as Long,
            // never matches; an entry that is not a Column also gives null.
            Object columnInfo = columnMap.get(id);
            if (columnInfo instanceof Column) {
                Column column = (Column) columnInfo;
                return column.getValue();
            }
        } else if (redoLogColumns instanceof ArrayList && !((ArrayList) redoLogColumns).isEmpty()
                && ((ArrayList) redoLogColumns).get(0) instanceof RedoLogColumn) {
            ArrayList<RedoLogColumn> columns = (ArrayList<RedoLogColumn>) redoLogColumns;
            for (RedoLogColumn redoLogColumn : columns) {
                if (redoLogColumn.getId() == id) {
                    return redoLogColumn.getValue();
                }
            }
        }
        return null;
    }
}
