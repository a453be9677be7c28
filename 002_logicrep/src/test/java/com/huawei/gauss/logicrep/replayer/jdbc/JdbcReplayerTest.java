package com.huawei.gauss.logicrep.replayer.jdbc;

import static com.huawei.gauss.logicrep.logicrep.StandInRig.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.huawei.gauss.jdbc.StandInServer;
import com.huawei.gauss.logicrep.connectionpool.DSTConnectionPools;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryBeginImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryCommitImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryDMLImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryDeleteImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryInsertImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryUpdateImpl;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.ModelMappingManager;
import com.huawei.gauss.logicrep.metadatacache.TableInfoImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.sdk.Transaction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SQL JdbcReplayer builds and the merge of entries, replayed into the stand-in destination.
 * LOGICREP.T1 (oid 1001) replays under its own names; LOGICREP.T2 (oid 1002) is mapped to
 * LOGICREP.D2 with columns ID->K and NAME->V, and so is LOGICREP.T3 (oid 1003) but with no key
 * column.
 */
public class JdbcReplayerTest {
    /**
     * Ordered by ID so row lists compare in a fixed order.
     */
    private static final String T1 = "select ID, NAME from LOGICREP.T1 order by ID";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests: started once in setUp and stopped in tearDown.
     */
    private static Server dst;
    private static String url;
    private static MetadataCache cache;

    @BeforeClass
    public static void setUp() throws Exception {
        // The destination holds only T1 and D2; T2 and T3 exist only as source descriptions mapped
        // onto D2.
        dst = StandInServer.start(0, tmp.newFolder("dst").getPath());
        url = "jdbc:standin:@127.0.0.1:" + dst.getPort();
        query(url, "create table LOGICREP.T1 (ID INTEGER PRIMARY KEY, NAME VARCHAR(64))");
        query(url, "create table LOGICREP.D2 (K INTEGER PRIMARY KEY, V VARCHAR(64))");
        File conf = tmp.newFolder("conf");
        write(new File(conf, "datasource.properties"), "[src]", "ds.type=gauss", "[dst]", "ds.type=gauss",
                "ds.url=" + url, "ds.username=LOGICREP", "ds.passwd=", "min.idle=1", "max.active=2",
                "ds.available.query.sql=select 1 from dual");
        new File(conf, "repconf").mkdir();
        // The T2 mapping marks ID as key, while the T3 mapping marks no column as key, which the
        // last test relies on.
        write(new File(conf, "repconf/rep.xml"), "<repconf><repNameInfo name=\"rep\"/>",
                "<datasourceInfo srcName=\"src\" dstName=\"dst\"/>",
                "<tableMapping srcSchema=\"LOGICREP\" srcTable=\"T2\" dstSchema=\"LOGICREP\" dstTable=\"D2\">",
                "<column srcColumn=\"ID\" dstColumn=\"K\" isKey=\"true\"/><column srcColumn=\"NAME\" dstColumn=\"V\"/>",
                "</tableMapping>",
                "<tableMapping srcSchema=\"LOGICREP\" srcTable=\"T3\" dstSchema=\"LOGICREP\" dstTable=\"D2\">",
                "<column srcColumn=\"ID\" dstColumn=\"K\"/><column srcColumn=\"NAME\" dstColumn=\"V\"/>",
                "</tableMapping></repconf>");
        // An empty metadata file, read because loading metadata from file is switched on below.
        write(new File(conf, "meta.txt"));
        RepOptions.setConfPath(conf.getPath());
        RepOptions.setRepName("rep");
        RepOptions.setLoadMetadataFromFile(true);
        RepOptions.setMetaDataFile(new File(conf, "meta.txt").getPath());
        DatasourceInfoCache.getInstance().init();
        ModelMappingManager.getInstance().init();
        MetadataManager.getInstance().initMetadataCache("rep");
        DSTConnectionPools.getInstance().createDatasource();
        cache = MetadataManager.getInstance().getMetadataCache("SRC");
        // Only T1 gets a NAME default ('none'), so only its SQL wraps NAME in nvl or writes 'none'
        // where the others write null.
        cache.putTableInfo(1001, table(1001, "T1", "'none'"));
        cache.putTableInfo(1002, table(1002, "T2", null));
        cache.putTableInfo(1003, table(1003, "T3", null));
    }

    @AfterClass
    public static void tearDown() {
        dst.stop();
    }

    private static void write(File file, String... lines) throws Exception {
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** A table of ID INTEGER key and NAME VARCHAR, NOT NULL with this default when there is one. */
    private static TableInfoImpl table(long oid, String name, String nameDefault) {
        TableInfoImpl table = new TableInfoImpl();
        table.setOId(oid);
        table.setUserName("LOGICREP");
        table.setTableName(name);
        String[] names = {"ID", "NAME"};
        int[] types = {DataType.GS_INTEGER, DataType.GS_VARCHAR};
        for (int i = 0; i < 2; i++) {
            ColumnInfoImpl col = new ColumnInfoImpl();
            col.setColumnId(i);
            col.setColumnName(names[i]);
            col.setColumnDataType(types[i]);
            // NAME is nullable only when it has no default; ID is never nullable.
            col.setNullable((byte) (i == 1 && nameDefault == null ? 1 : 0));
            col.setDefaultText(i == 1 ? nameDefault : null);
            table.addColumnInfo(names[i], col);
            table.addColumnInfoForId(col);
        }
        // ID is the only key column, so the update and delete SQL end in where ID=?.
        table.addPKColumnInfo((ColumnInfoImpl) table.getColumnInfos().get("ID"));
        return table;
    }

    /**
     * Column id 0 is typed INTEGER and any other id VARCHAR, matching the ID and NAME
     * descriptions.
     */
    private static ColumnImpl col(int id, Object value) {
        ColumnImpl col = new ColumnImpl();
        col.setColumnID(id);
        col.setValue(value);
        col.setSqlType(id == 0 ? DataType.GS_INTEGER : DataType.GS_VARCHAR);
        return col;
    }

    /**
     * Sets the table oid, which selects the cached description and mapping, and returns the same
     * entry for chaining.
     */
    private static <T extends LogEntryDMLImpl> T dml(T entry, long oid) {
        entry.setOid(oid);
        return entry;
    }

    /**
     * Insert carrying both the ID and the NAME column.
     */
    private static LogEntryInsertImpl insert(long oid, int id, String name) {
        LogEntryInsertImpl entry = dml(new LogEntryInsertImpl(2), oid);
        entry.addColumn(col(0, id), 0);
        entry.addColumn(col(1, name), 0);
        return entry;
    }

    /**
     * Update keyed by ID that sets only NAME.
     */
    private static LogEntryUpdateImpl update(long oid, int id, String name) {
        LogEntryUpdateImpl entry = dml(new LogEntryUpdateImpl(), oid);
        entry.addKeyColumn(col(0, id), 0);
        entry.addUpdateColumn(col(1, name), 0);
        return entry;
    }

    /**
     * Delete identified by its ID key column alone.
     */
    private static LogEntryDeleteImpl delete(long oid, int id) {
        LogEntryDeleteImpl entry = dml(new LogEntryDeleteImpl(1), oid);
        entry.addKeyColumn(col(0, id), 0);
        return entry;
    }

    /** Replays one transaction of these entries into a destination of this ds.type. */
    private static void replay(String dsType, boolean merge, LogEntryDMLImpl... entries) throws Exception {
        // Clears SQL cached by earlier replays, so sql() reports only what this replay built.
        cache.clearSqlInfo();
        // Merge mode and destination type are global settings; they are re-applied for each replay
        // so that the order of tests does not matter.
        ConfigManager.setProperty("replay.merge.mode", String.valueOf(merge));
        ConfigManager.parseReplayMergeMode();
        Properties props = new Properties();
        props.setProperty("ds.type", dsType);
        DatasourceInfoCache.getInstance().setDstDatasourceInfo(new DataSourceInfoImpl("dst", props));
        // The entries are wrapped between a begin and a commit, forming one transaction.
        TransactionImpl trx = new TransactionImpl();
        trx.putLogEntry(new LogEntryBeginImpl());
        for (LogEntryDMLImpl entry : entries) {
            trx.putLogEntry(entry);
        }
        trx.putLogEntry(new LogEntryCommitImpl());
        // Each replay uses a new replayer, configured with null and initialized before replay is
        // called.
        JdbcReplayer replayer = new JdbcReplayer();
        replayer.configure(null);
        replayer.init();
        replayer.replay(Collections.<Transaction>singletonList(trx));
    }

    /**
     * Cached SQL text for a table and operation, or null when none was built; as the asserts show,
     * type 0 is insert, 1 is delete and 2 is update.
     */
    private static String sql(long oid, int type) {
        return cache.getMetaCache().get(oid).getSqlInfo(type) == null ? null
                : cache.getMetaCache().get(oid).getSqlInfo(type).getSql();
    }

    /**
     * Empties both destination tables, then inserts the given T1 rows, each given as the text
     * inside values().
     */
    private static void reset(String... t1Rows) throws Exception {
        query(url, "delete from LOGICREP.T1");
        query(url, "delete from LOGICREP.D2");
        for (String row : t1Rows) {
            query(url, "insert into LOGICREP.T1 values (" + row + ")");
        }
    }

    @Test
    public void gaussSqlWithoutAndWithAColumnMapping() throws Exception {
        // From rows 1 and 2: inserting 3, renaming 1 and deleting 2 leaves 1,uno and 3,three; on
        // D2, inserting 1 and 2, updating 1 to c and deleting 2 leaves 1,c.
        reset("1, 'one'", "2, 'two'");
        replay("gauss", false, insert(1001, 3, "three"), update(1001, 1, "uno"), delete(1001, 2),
                insert(1002, 1, "a"), insert(1002, 2, "b"), update(1002, 1, "c"), delete(1002, 2));
        assertEquals(Arrays.asList("1,uno", "3,three"), query(url, T1));
        assertEquals(Arrays.asList("1,c"), query(url, "select K, V from LOGICREP.D2"));
        // Inserts use insert ignore, and NAME passes through nvl with the column default.
        assertEquals("insert ignore into \"LOGICREP\".\"T1\" (\"ID\",\"NAME\") values (?,nvl(?,'none'))", sql(1001, 0));
        // Each column takes a flag parameter before its value: 0 writes the default (null when
        // there is none), 1 writes the value, and anything else keeps the old value; the key is
        // bound last, in the where clause.
        assertEquals("update \"LOGICREP\".\"T1\" set \"ID\"=(case ? when 0 then null when 1 then ? else \"ID\" end),"
                + "\"NAME\"=(case ? when 0 then 'none' when 1 then ? else \"NAME\" end) where \"ID\"=?", sql(1001, 2));
        assertEquals("delete from \"LOGICREP\".\"T1\" where \"ID\"=?", sql(1001, 1));
        // D2's SQL uses the mapped names K and V, and has no nvl because T2's NAME has no default.
        assertEquals("insert ignore into \"LOGICREP\".\"D2\" (\"K\",\"V\") values (?,?)", sql(1002, 0));
        assertEquals("update \"LOGICREP\".\"D2\" set \"K\"=(case ? when 0 then null when 1 then ? else \"K\" end),"
                + "\"V\"=(case ? when 0 then null when 1 then ? else \"V\" end) where \"K\"=?", sql(1002, 2));
        assertEquals("delete from \"LOGICREP\".\"D2\" where \"K\"=?", sql(1002, 1));
    }

    @Test
    public void oracleSql() throws Exception {
        reset("1, 'one'", "2, 'two'");
        // Row 2,two updated with a null NAME becomes 2,none, so the null value's flag is not 1 and
        // decode falls through to the column default.
        replay("oracle", false, insert(1001, 3, "three"), update(1001, 1, "uno"), update(1001, 2, null));
        assertEquals(Arrays.asList("1,uno", "2,none", "3,three"), query(url, T1));
        // A plain insert, without ignore, for this destination type.
        assertEquals("insert into \"LOGICREP\".\"T1\" (\"ID\",\"NAME\") values (?,nvl(?,'none'))", sql(1001, 0));
        assertEquals("update \"LOGICREP\".\"T1\" set \"ID\"=decode(?,1,nvl(?,\"ID\"),null),"
                + "\"NAME\"=decode(?,1,nvl(?,\"NAME\"),'none') where \"ID\"=?", sql(1001, 2));
    }

    @Test
    public void anUpdateMergesIntoTheInsertOfItsKey() throws Exception {
        reset();
        // With merge on, the update of key 5 folds into the insert before it, so only an insert of
        // 5,b runs and no update SQL is built.
        replay("gauss", true, insert(1001, 5, "a"), update(1001, 5, "b"));
        assertEquals(Arrays.asList("5,b"), query(url, T1));
        assertNull(sql(1001, 2));
    }

    @Test
    public void aDeleteCancelsTheInsertAndDropsTheUpdateOfItsKey() throws Exception {
        reset("1, 'one'", "2, 'two'");
        // The update and delete of key 1 leave only the delete, and the insert and delete of key 7
        // cancel out; so only row 1 is deleted, row 2 stays, and no insert or update SQL is built.
        replay("gauss", true, update(1001, 1, "x"), delete(1001, 1), insert(1001, 7, "seven"), delete(1001, 7));
        assertEquals(Arrays.asList("2,two"), query(url, T1));
        assertNull(sql(1001, 0));
        assertNull(sql(1001, 2));
    }

    @Test
    public void aMappedDeleteWithNoKeyColumnFailsAndDeletesNothing() throws Exception {
        reset();
        // D2 rows are inserted directly, because T3 maps onto D2.
        query(url, "insert into LOGICREP.D2 values (1, 'a'), (2, 'b')");
        try {
            // A delete on T3, whose mapping marks no key column, must throw.
            replay("gauss", false, delete(1003, 1));
            fail();
        } catch (LogicrepExceptionImpl e) {
            // Both rows must survive the failed replay.
            assertEquals(Arrays.asList("1,a", "2,b"), query(url, "select K, V from LOGICREP.D2 order by K"));
        }
    }
}
