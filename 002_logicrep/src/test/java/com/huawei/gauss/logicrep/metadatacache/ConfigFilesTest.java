/*
 * Checks that the datasource and repconf readers load files written into a temporary conf folder.
 * Section and attribute names must match regardless of case, names must come back upper-cased
 * unless double-quoted, and key flags and per-operation ignore lists must come through. Two
 * malformed inputs must fail with their error codes. Each test calls conf first, because it writes
 * both files and points RepOptions at the folder, and only then initializes the readers through
 * their singletons.
 */
package com.huawei.gauss.logicrep.metadatacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.gauss.logicrep.om.RepOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * datasource.properties and repconf files as the program reads them at start.
 */
public class ConfigFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a datasource.properties whose source section is in mixed case with spaces around one
     * '=', and whose destination section is in lower case; the given text becomes
     * repconf/rep1.xml, and the conf path is set for the readers.
     */
    private File conf(String repconf) throws Exception {
        File conf = tmp.newFolder("conf");
        write(new File(conf, "datasource.properties"), "[SrcDb]\nds.type = gauss\nds.url=jdbc:x:@h:1\n"
                + "max.active=4\n[dstdb]\nds.type=oracle\n");
        write(new File(conf, "repconf/rep1.xml"), repconf);
        RepOptions.setConfPath(conf.getPath());
        return conf;
    }

    private static void write(File file, String text) throws Exception {
        // Creates the repconf subfolder when a file goes there; the conf folder itself comes from
        // the temporary folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void repconfIsReadAndMatchesDatasourcesWhateverTheirCase() throws Exception {
        // The datasource names differ in case from the section headers, and the user, table and
        // column names are lower case, to exercise the case handling asserted below.
        conf("<repconf><repNameInfo name=\"rep1\"/><datasourceInfo srcName=\"srcdb\" dstName=\"DSTDB\"/>"
                + "<userInfo name=\"skipped\"/><userInfo name='\"Quoted\"'/>"
                + "<tableMapping srcSchema=\"u1\" srcTable=\"t1\" dstSchema=\"u2\" dstTable=\"t2\">"
                + "<column srcColumn=\"id\" dstColumn=\"ID2\" isKey=\"true\"/><column srcColumn=\"c1\" dstColumn=\"c2\"/>"
                + "<ignoreUpdatecolumns><column srcColumn=\"c1\"/></ignoreUpdatecolumns>"
                + "<ignoreInsertcolumns><column srcColumn=\"c3\"/></ignoreInsertcolumns></tableMapping></repconf>");
        // The rep name is given in upper case while the file name and its repNameInfo use lower
        // case.
        RepOptions.setRepName("REP1");
        DatasourceInfoCache cache = DatasourceInfoCache.getInstance();
        cache.init();
        ModelMapping mapping = ModelMapping.getRepModelMapping();
        mapping.checkDatasourceInfo();

        // The pools are keyed by getDsName() and looked up by the repconf names.
        assertEquals(mapping.getMapDatasource().getSrcName(), cache.getSrcDatasourceInfo().getDsName());
        assertEquals(mapping.getMapDatasource().getDstName(), cache.getDstDatasourceInfo().getDsName());
        // The value written as "ds.type = gauss" reads back without the surrounding spaces, and a
        // key absent from the section reads as null.
        assertEquals("gauss", cache.getSrcDatasourceInfo().getString("ds.type"));
        assertEquals(4, cache.getSrcDatasourceInfo().getInt("max.active"));
        assertNull(cache.getSrcDatasourceInfo().getString("ds.passwd"));

        // The unquoted user name comes back upper-cased; the double-quoted one keeps its case and
        // loses the quotes.
        assertEquals("SKIPPED", mapping.getFilteredUserList().get(0).getUserName());
        assertEquals("Quoted", mapping.getFilteredUserList().get(1).getUserName());
        TableMapInfoImpl table = mapping.getTableMapList().get(0);
        // Source and destination schema and table names all come back upper-cased.
        assertEquals("U1.T1>U2.T2", table.getSrcUserName() + "." + table.getSrcTableName() + ">"
                + table.getDstUserName() + "." + table.getDstTableName());
        assertEquals("ID2", table.getColumnMapInfoList().get(0).getDstColumn());
        assertTrue(table.getColumnMapInfoList().get(0).isKey());
        assertFalse(table.getColumnMapInfoList().get(1).isKey());
        // Ignore lists are per operation: C1 is ignored only for updates and C3 only for inserts,
        // and lookups use the upper-cased names.
        assertTrue(table.ignored4Update("C1") && !table.ignored4Update("C3"));
        assertTrue(table.ignored4Insert("C3") && !table.ignored4Insert("C1"));
    }

    @Test
    public void repconfWithoutRepNameGivesItsErrorCode() throws Exception {
        // A repconf with no repNameInfo element.
        conf("<repconf><datasourceInfo srcName=\"srcdb\" dstName=\"dstdb\"/></repconf>");
        RepOptions.setRepName("REP1");
        try {
            ModelMappingManager.getInstance().init();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZL-0011"));
        }
    }

    @Test
    public void datasourceSectionWithoutTypeGivesItsErrorCode() throws Exception {
        File conf = conf("<repconf/>");
        // Replaces the datasource file with one whose only section has a URL but no ds.type.
        write(new File(conf, "datasource.properties"), "[srcdb]\nds.url=jdbc:x:@h:1\n");
        try {
            DatasourceInfoCache.getInstance().init();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZL-0012"));
        }
    }
}
