/*
 * Replicates redo written by StandInRig into the destination and checks the rows and the
 * LOGICREP_PROGRESS checkpoint under different start options and init keys. Each test builds its
 * own rig, since readsBigEndianFiles needs the constructor's boolean set to true. replicateDemo
 * writes DEMO, starts the program with the given arguments and waits for 1,uno.
 */
package com.huawei.gauss.logicrep.logicrep;

import static com.huawei.gauss.logicrep.logicrep.StandInRig.awaitRows;
import static com.huawei.gauss.logicrep.logicrep.StandInRig.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Redo log files written by the stand-in writer, replicated by the program into the stand-in
 * destination.
 */
public class ReplicationTest {
    private static final String T1 = "select ID, NAME from LOGICREP.T1 order by ID";
    /**
     * Transaction 1 leaves only 1,uno in T1 and commits at SCN 100. Transaction 2 is rolled back,
     * so row 3 never reaches the destination.
     */
    private static final String[] DEMO = {"table 1 1 1001 INTEGER VARCHAR", "begin 1", "insert 1 1001 1 'one'",
        "insert 1 1001 2 'two'", "update 1 1001 1 1='uno'", "delete 1 1001 2", "commit 1 100", "begin 2",
        "insert 2 1001 3 'three'", "rollback 2"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    private void replicateDemo(String... args) throws Exception {
        rig.writeRedo(DEMO);
        rig.start(args);
        awaitRows(rig.dstUrl, T1, "1,uno");
    }

    @Test
    public void replicatesTheCommittedChangesAndSavesProgress() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        replicateDemo("-n", "rep1.xml");
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "100");
        String out = rig.run("-n", "rep1.xml", "-q");
        // -q reads the saved checkpoint: SCN 100 and a log point in the redo file with asn 1.
        assertTrue(out, out.contains("latest committed trx scn: 100") && out.contains("log point asn: 1"));
        // the BEGIN of transaction 2: its batch's 64-byte head, part size and 16-byte group head come first
        assertTrue(out, out.contains("log point batch offset: 3584") && out.contains("log point entry offset: 3668"));
    }

    @Test
    public void replicatesWithoutMultiSqlInBatchModeWithoutMerge() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        // Multi-statement replay and merging are switched off and batch mode is chosen; the demo
        // must still end as 1,uno.
        rig.setInit("replay.multi.sql.mode", "false");
        rig.setInit("replay.mode", "batch");
        rig.setInit("replay.merge.mode", "false");
        replicateDemo("-n", "rep1.xml");
    }

    @Test
    public void resumesFromTheCheckpointAfterARestart() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        replicateDemo("-n", "rep1.xml");
        // Transactions 3 and 4 follow the demo, and the program is stopped only after SCN 160 is
        // saved.
        rig.writeRedo("begin 3", "update 3 1001 1 1='dos'", "commit 3 150", "begin 4", "insert 4 1001 5 'five'", "commit 4 160");
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "160");
        rig.stop();
        // Read again, the update of transaction 3 would undo this; the checkpoint holds the BEGIN of 4.
        query(rig.dstUrl, "update LOGICREP.T1 set NAME='kept' where ID=1");
        // Written while the program is stopped. On restart, reading begins at the BEGIN of 4, so
        // row 5 is applied again, row 6 is new and row 1 stays 'kept'.
        rig.writeRedo("begin 5", "insert 5 1001 6 'six'", "commit 5 200");
        rig.start("-n", "rep1.xml");
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "200");
        assertEquals("[1,kept, 5,five, 6,six]", query(rig.dstUrl, T1).toString());
    }

    @Test
    public void clearsTheCheckpointAndStartsAtTheGivenPoint() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        rig.writeRedo(DEMO);
        // switch puts transaction 3 in the next file. -c clears the checkpoint and -a gives the
        // start log point past the demo, so T1 ends with just 4,four.
        rig.writeRedo("switch", "begin 3", "insert 3 1001 4 'four'", "commit 3 200");
        rig.start("-n", "rep1.xml", "-c", "-a", "0-2-0-0");
        awaitRows(rig.dstUrl, T1, "4,four");
        awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "200");
    }

    @Test
    public void startsFromAGeneratedMetadataFile() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        // -g writes the metadata while the catalogue still has its columns; -m then loads that
        // file at start.
        rig.run("-n", "rep1.xml", "-g", "meta.txt");
        // Without its columns in the catalogue the table can only be known from the file.
        query(rig.srcUrl, "delete from SYS.SYS_COLUMNS");
        replicateDemo("-n", "rep1.xml", "-m", "meta.txt");
    }

    @Test
    public void skipsTheGivenTables() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        query(rig.srcUrl, "insert into SYS.SYS_TABLES (USER#, ID, OBJ#, NAME) values (1, 2, 1002, 'T2'), (1, 3, 1003, 'T3')");
        query(rig.srcUrl, "insert into SYS.SYS_COLUMNS (USER#, TABLE#, ID, NAME, DATATYPE, BYTES) values "
                + "(1, 2, 0, 'ID', 20001, 4), (1, 3, 0, 'ID', 20001, 4)");
        query(rig.dstUrl, "create table LOGICREP.T2 (ID INTEGER PRIMARY KEY)");
        query(rig.dstUrl, "create table LOGICREP.T3 (ID INTEGER PRIMARY KEY)");
        // Table 3 is skipped through the init key and table 2 through -u 1 -t 2, so only T1's
        // insert may arrive.
        rig.setInit("skip.uid.tid", "1:3");
        rig.writeRedo("table 1 1 1001 INTEGER VARCHAR", "table 1 2 1002 INTEGER", "table 1 3 1003 INTEGER",
                "begin 1", "insert 1 1002 7", "insert 1 1003 8", "insert 1 1001 9 'nine'", "commit 1 100");
        rig.start("-n", "rep1.xml", "-u", "1", "-t", "2");
        awaitRows(rig.dstUrl, T1, "9,nine");
        assertEquals(0, query(rig.dstUrl, "select * from LOGICREP.T2").size() + query(rig.dstUrl, "select * from LOGICREP.T3").size());
    }

    @Test
    public void replicatesTheHighestSession() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        // session.number is raised to 4, and the transaction begun with 3 must still reach T1.
        rig.setInit("session.number", "4");
        rig.writeRedo("table 1 1 1001 INTEGER VARCHAR", "begin 3", "insert 3 1001 1 'one'", "commit 3 100");
        rig.start("-n", "rep1.xml");
        awaitRows(rig.dstUrl, T1, "1,one");
    }

    @Test
    public void readsBigEndianFiles() throws Exception {
        // true makes the rig write big-endian redo, which logfile.endian.type big tells the
        // program to expect.
        rig = new StandInRig(tmp.getRoot(), true);
        rig.setInit("logfile.endian.type", "big");
        replicateDemo("-n", "rep1.xml");
    }
}
