/*
 * Runs the program through StandInRig for start, query, metadata generation and argument errors,
 * with a fresh rig for each test. start leaves the program running with its output going to the
 * returned file, which the tests poll. run returns the output of a finished invocation.
 */
package com.huawei.gauss.logicrep.logicrep;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's start against the stand-in source database, as the README starts it.
 */
public class ProgramStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * A missing file or a read error counts as not yet, so await keeps polling instead of failing
     * before the program has created the file.
     */
    private static boolean contains(File file, String text) {
        try {
            return file.exists() && StandInRig.read(file).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void startsAndKeepsRunningWithItsPerfLog() throws Exception {
        File out = rig.start("-n", "rep1.xml");
        StandInRig.await("start", () -> contains(out, "program inited successfully"));
        // PerfMonitor logs its stats once a minute to the "perf" logger, log/perf.log.
        StandInRig.await("perf log", () -> contains(new File(tmp.getRoot(), "log/perf.log"), "pool apply count"));
        String log = StandInRig.read(out);
        // No ERROR and no exit line up to the first perf stats means the program kept running at
        // least that long.
        assertTrue(log, !log.contains("ERROR") && !log.contains("program exited"));
    }

    @Test
    public void queryPrintsNaBeforeAnyCheckpoint() throws Exception {
        String out = rig.run("-n", "rep1.xml", "-q");
        // With no saved progress, both the SCN and the log point print NA.
        assertTrue(out, out.contains("latest committed trx scn: NA") && out.contains("log point lfn: NA"));
    }

    @Test
    public void generatesTheMetadataFileAndExits() throws Exception {
        String out = rig.run("-n", "rep1.xml", "-g", "meta.txt");
        String meta = StandInRig.read(new File(tmp.getRoot(), "meta.txt"));
        // The file must start with T1's tab-separated table line and list NAME with the type value
        // the catalogue gives it.
        assertTrue(out + meta, meta.startsWith("T\t1001\t1\t1\t0\t0\tLOGICREP\tT1\n") && meta.contains("\tNAME\t20009\t"));
    }

    @Test
    public void missingNameOrBadConfPathGivesItsErrorCode() throws Exception {
        // ZL-0002 is expected when -n is missing, and ZL-0003 when -d names a path that is not
        // usable as the conf directory.
        String out = rig.run("-q");
        assertTrue(out, out.contains("ZL-0002"));
        out = rig.run("-n", "rep1.xml", "-d", "conf dir");
        assertTrue(out, out.contains("ZL-0003"));
    }
}
