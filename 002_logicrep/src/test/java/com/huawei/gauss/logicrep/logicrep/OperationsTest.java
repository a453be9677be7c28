/*
 * Starts the full program through StandInRig with fresh databases for each test. It watches three
 * things: rows in the destination, the LOGICREP_PROGRESS row in the source, and text in the
 * program's output and log files. Hot reloads are caused by changing init keys or conf files while
 * the program runs, and awaitText counts reload-end lines so that each step waits for its own
 * reload. The tests cover which settings reload, DDL replay with type and table skipping, a
 * transaction that stays open across a reload, the pause while the source is STANDBY, and the
 * alarm, audit and trace logs.
 */
package com.huawei.gauss.logicrep.logicrep;

import static com.huawei.gauss.logicrep.logicrep.StandInRig.await;
import static com.huawei.gauss.logicrep.logicrep.StandInRig.awaitRows;
import static com.huawei.gauss.logicrep.logicrep.StandInRig.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The running program's operations: configuration hot reload, DDL replay, standby, and the logs of
 * the background workers.
 */
public class OperationsTest {
    private static final String T1 = "select * from LOGICREP.T1 order by ID";
    private static final String[] DEMO = {"table 1 1 1001 INTEGER VARCHAR", "begin 1 1", "insert 1 1001 1 'one'",
        "insert 1 1001 2 'two'", "update 1 1001 1 1='uno'", "delete 1 1001 2", "commit 1 100"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInRig rig;

    private File out;

    @Before
    public void setUp() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Returns only once the demo's result, the single row 1,uno, is in the destination.
     */
    private void startDemo() throws Exception {
        rig.writeRedo(DEMO);
        out = rig.start("-n", "rep1.xml");
        awaitRows(rig.dstUrl, T1, "1,uno");
    }

    /**
     * Splitting with limit -1 gives one more piece than there are occurrences, so the wait ends
     * once text appears at least times times. For example, times 2 waits for a second reload line.
     * Pattern.quote keeps characters such as | literal, and a read error counts as not yet.
     */
    private void awaitText(File file, String text, int times) throws Exception {
        await(text, () -> {
            try {
                return StandInRig.read(file).split(Pattern.quote(text), -1).length > times;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Overwrites the whole conf file in UTF-8; the tests use it to trigger a reload.
     */
    private void write(String name, String text) throws Exception {
        Files.write(new File(rig.conf, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void reloadsInitKeysAndRepconfButNotTheDatasources() throws Exception {
        // T2 goes into the source catalogue and the destination, so the 1:2 skip set below meets a
        // table whose rows could arrive. T1B is the target of the repconf written later.
        query(rig.srcUrl, "insert into SYS.SYS_TABLES (USER#, ID, OBJ#, NAME) values (1, 2, 1002, 'T2')");
        query(rig.srcUrl, "insert into SYS.SYS_COLUMNS (USER#, TABLE#, ID, NAME, DATATYPE, BYTES) values (1, 2, 0, 'ID', 20001, 4)");
        query(rig.dstUrl, "create table LOGICREP.T2 (ID INTEGER PRIMARY KEY)");
        query(rig.dstUrl, "create table LOGICREP.T1B (ID INTEGER PRIMARY KEY, NAME VARCHAR(64))");
        startDemo();
        // Three init keys change at once. The log must show skip.uid.tid as updated and replay.ddl
        // as not supported on reload.
        rig.setInit("skip.uid.tid", "1:2");
        rig.setInit("replay.ddl", "true");
        rig.setInit("replayer.thread.number", "2");
        awaitText(out, "config reload restart buffer threads end", 1);
        String log = StandInRig.read(out);
        assertTrue(log, log.contains("skip.uid.tid updated") && log.contains("replay.ddl updated, but not support"));
        // The new repconf maps source T1 to destination T1B, and its reload produces the second
        // reload-end line.
        write("repconf/rep1.xml", "<repconf><repNameInfo name=\"rep1\"/><datasourceInfo srcName=\"srcdb\" dstName=\"dstdb\"/>"
                + "<tableMapping srcSchema=\"LOGICREP\" srcTable=\"T1\" dstSchema=\"LOGICREP\" dstTable=\"T1B\"/></repconf>");
        awaitText(out, "config reload restart buffer threads end", 2);
        // not reloaded: the program keeps its destination
        String datasource = StandInRig.read(new File(rig.conf, "datasource.properties"));
        // If the datasource were reread, the rows below would go to this other URL, so their
        // arrival at the old destination shows it was not reread.
        write("datasource.properties", datasource.replace(rig.dstUrl, "jdbc:standin:@127.0.0.1:1"));
        // Transaction 3 inserts into T1 and into the skipped T2, and its SCN 200 must reach the
        // checkpoint.
        rig.writeRedo("table 1 2 1002 INTEGER", "begin 3 1", "insert 3 1001 4 'four'", "insert 3 1002 5", "commit 3 200");
        // the demo transaction is read again from the checkpoint after the reload and mapped too
        awaitRows(rig.dstUrl, "select * from LOGICREP.T1B", "1,uno", "4,four");
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "200");
        // T2 stays empty because 1:2 is skipped, and T1 keeps only the demo row because T1's
        // changes now go to T1B.
        assertEquals("[]", query(rig.dstUrl, "select * from LOGICREP.T2").toString());
        assertEquals("[1,uno]", query(rig.dstUrl, T1).toString());
    }

    @Test
    public void replaysDdlInTheOperatingUsersSchemaAndSkipsListedTypes() throws Exception {
        // All three keys are set before start: DDL replay is on, DDL type 6 is skipped, and table
        // 2 of user 2 is skipped.
        rig.setInit("replay.ddl", "true");
        rig.setInit("skip.ddl.type", "6");
        rig.setInit("skip.uid.tid", "2:2");
        // User 2 is named APP in the source and has its own schema in the destination, which is
        // where that user's DDL must land.
        query(rig.srcUrl, "insert into SYS.SYS_USERS values (2, 'APP')");
        query(rig.dstUrl, "create schema APP");
        startDemo();
        // the server's catalogue after the CREATE TABLE and the ALTER TABLE
        query(rig.srcUrl, "insert into SYS.SYS_TABLES (USER#, ID, OBJ#, NAME) values (2, 2, 1002, 'T2')");
        query(rig.srcUrl, "insert into SYS.SYS_COLUMNS (USER#, TABLE#, ID, NAME, DATATYPE, BYTES) values "
                + "(2, 2, 0, 'ID', 20001, 4), (1, 1, 2, 'AGE', 20001, 4)");
        // The second field of each ddl entry is the type that skip.ddl.type matches, so the index
        // (type 6) is dropped. The ALTER on the skipped table 2:2 is dropped as well, while T1's
        // ALTER adds AGE before transaction 6 inserts a three-column row.
        rig.writeRedo("begin 2 2", "ddl 2 5 3 1002 CREATE TABLE T2 (ID INTEGER)", "commit 2 200",
                "begin 3 2", "ddl 3 5 5 1002 ALTER TABLE T2 ADD X INTEGER", "commit 3 300",
                "begin 4 1", "ddl 4 6 32 1001 CREATE INDEX T1_NAME ON T1 (NAME)", "commit 4 400",
                "begin 5 1", "ddl 5 5 5 1001 ALTER TABLE T1 ADD AGE INTEGER", "commit 5 500",
                "table 1 1 1001 INTEGER VARCHAR INTEGER", "begin 6 1", "insert 6 1001 6 'six' 60", "commit 6 600");
        // The demo row gets null in the new AGE column, and row 6 carries 60.
        awaitRows(rig.dstUrl, T1, "1,uno,null", "6,six,60");
        // T2 of skipped table 2:2 is created but not altered; the index's operation type is skipped
        assertEquals("[APP.T2.ID]", query(rig.dstUrl, "select TABLE_SCHEMA || '.' || TABLE_NAME || '.' || COLUMN_NAME "
                + "from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA='APP'").toString());
        assertEquals("[]", query(rig.dstUrl, "select * from INFORMATION_SCHEMA.INDEXES where INDEX_NAME='T1_NAME'").toString());
    }

    @Test
    public void keepsAnOpenTransactionOverAReloadAndCountsItsInsertOnce() throws Exception {
        startDemo();
        // Only the BEGIN of transaction 3 is written at first, so the checkpoint can settle on it
        // while the transaction is still open.
        rig.writeRedo("begin 3 1");
        // the checkpoint holds that BEGIN, lfn 1007
        awaitRows(rig.srcUrl, "select LOGPOINT like '%-3ef' from LOGICREP_PROGRESS", "TRUE");
        rig.writeRedo("insert 3 1001 4 'four'");
        // Changing the thread count restarts the buffer threads while transaction 3 is open. After
        // the restart, reading resumes from that BEGIN.
        rig.setInit("replayer.thread.number", "2");
        awaitText(out, "config reload restart buffer threads end", 1);
        rig.writeRedo("commit 3 300");
        awaitRows(rig.dstUrl, T1, "1,uno", "4,four");
        // Counters 3,1,1: the demo's two inserts plus insert 4 counted once despite being read
        // twice, one update and one delete.
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN, INSERT_NUM, UPDATE_NUM, DELETE_NUM from LOGICREP_PROGRESS", "300,3,1,1");
    }

    @Test
    public void pausesWhileTheSourceIsStandbyAndResumesFromTheCheckpoint() throws Exception {
        startDemo();
        // the checkpoint then holds this BEGIN, which is read again on the return to PRIMARY
        rig.writeRedo("begin 2 1", "insert 2 1001 3 'three'", "commit 2 150");
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "150");
        // Setting the role in DV_DATABASE to STANDBY must make the program log the change and stop
        // applying.
        query(rig.srcUrl, "update SYS.DV_DATABASE set DATABASE_ROLE='STANDBY'");
        awaitText(out, "source DB is STANDBY now", 1);
        // Replayed again, the demo's update would undo this.
        query(rig.dstUrl, "update LOGICREP.T1 set NAME='kept' where ID=1");
        rig.writeRedo("begin 3 1", "insert 3 1001 4 'four'", "commit 3 200");
        // A fixed 1.5 s wait gives a running replayer time to apply transaction 3; the unchanged
        // rows show that nothing was applied.
        Thread.sleep(1500);
        assertEquals("[1,kept, 3,three]", query(rig.dstUrl, T1).toString());
        // Once the role is PRIMARY again, SCN 200 shows transaction 3 was applied, and 'kept'
        // survives because the demo lies before the checkpoint.
        query(rig.srcUrl, "update SYS.DV_DATABASE set DATABASE_ROLE='PRIMARY'");
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "200");
        assertEquals("[1,kept, 3,three, 4,four]", query(rig.dstUrl, T1).toString());
    }

    @Test
    public void logsAlarmsFailedSqlAndTracedTables() throws Exception {
        // Tracing is switched on for LOGICREP:T1, and dropping NAME in the destination makes the
        // demo's insert fail, which must raise the aborted-replayer alarm.
        rig.setInit("trace.uname.tname", "LOGICREP:T1");
        query(rig.dstUrl, "alter table LOGICREP.T1 drop column NAME");
        rig.writeRedo(DEMO);
        rig.start("-n", "rep1.xml");
        File log = new File(tmp.getRoot(), "log");
        // Matched literally through Pattern.quote in awaitText.
        awaitText(new File(log, "alarm.log"), "|1020021005|Replayer thread aborted|Logic Replication|127.0.0.1|REP1|1", 1);
        String audit = StandInRig.read(new File(log, "audit.log"));
        // The failed insert is written to audit.log, and tracetable.log records the traced table
        // with its key value 1.
        assertTrue(audit, audit.contains("insert into \"LOGICREP\".\"T1\""));
        String trace = StandInRig.read(new File(log, "tracetable.log"));
        assertTrue(trace, trace.contains("userName=LOGICREP, userId=1, tableName=T1, tableId=1, oid=1001, keyColumns info: ID = [1]"));
    }
}
