/*
 * Round-trips a table description through the metadata file. A table built in memory is saved with
 * saveMeta2File, parsed back into a new cache, and compared through describe, so any field the
 * parser drops or alters shows as a string difference. A file line with too few fields must fail
 * with its error code.
 */
package com.huawei.gauss.logicrep.metadatacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.sdk.DataType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The -g metadata file read back by -m.
 */
public class MetaDataFileParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a column whose size, precision, scale and nullability all derive from its id, so
     * every column carries distinct values; id 3, for example, gives size 13, precision 23, scale
     * 3 and nullable 1.
     */
    private static ColumnInfoImpl column(int id, String name, int type, int flag, String defaultText) {
        ColumnInfoImpl col = new ColumnInfoImpl();
        col.setColumnId(id);
        col.setColumnName(name);
        col.setColumnDataType(type);
        col.setSize(id + 10);
        col.setPricision(id + 20);
        col.setScale(id);
        col.setFlag(flag);
        col.setNullable((byte) (id % 2));
        col.setDefaultText(defaultText);
        return col;
    }

    /**
     * Flattens a table into one string: its ids, SCNs and names, then every column by id with its
     * attributes, key membership and table id, then the by-name keys and the lob count.
     */
    private static String describe(TableInfoImpl t) {
        StringBuilder sb = new StringBuilder(t.getOId() + "," + t.getUserId() + "," + t.getTableId() + ","
                + t.getOrgScn() + "," + t.getChgScn() + "," + t.getUserName() + "." + t.getTableName());
        for (ColumnInfoImpl c : t.getColumnInfosForId()) {
            sb.append('|').append(c.getId()).append(c.getName()).append(c.getDataType()).append(c.getSize())
                    .append(c.getPricision()).append(c.getScale()).append(c.getFlag()).append(c.nullable())
                    .append(c.getDefaultText()).append(t.isPKColumn(c)).append(c.getTableId());
        }
        sb.append(" names=").append(t.getColumnInfos().keySet()).append(" lobs=").append(t.getLobColumnInfos().size());
        return sb.toString();
    }

    @Test
    public void writtenFileReadsBackIntoAnEqualCache() throws Exception {
        TableInfoImpl table = new TableInfoImpl();
        table.setOId(77);
        table.setUserId(3);
        table.setTableId(5);
        table.setOrgScn(1000);
        table.setChgScn(2000);
        table.setUserName("U1");
        // A space in the table name, and one in a default value below, check that fields are not
        // split on spaces.
        table.setTableName("T 1");
        // Default texts cover null, a quoted value with a space, and the empty string; GONE
        // carries flag 2.
        ColumnInfoImpl[] cols = {column(0, "ID", DataType.GS_INTEGER, 0, null),
            column(1, "NAME", DataType.GS_VARCHAR, 0, "'a b'"), column(2, "DOC", DataType.GS_BLOB, 0, ""),
            column(3, "GONE", DataType.GS_INTEGER, 2, null)};
        for (ColumnInfoImpl col : cols) {
            col.setUserId(3);
            col.setTableId(5);
            table.addColumnInfoForId(col);
            // Only columns with flag 0 are indexed by name, so GONE is reachable by id alone and
            // the names set in describe holds three keys.
            if (col.getFlag() == 0) {
                table.addColumnInfo(col.getName(), col);
            }
        }
        table.addPKColumnInfo(cols[0]);
        // Column 2 (DOC) is also registered as a lob column, which the lob count in describe
        // checks.
        table.putLobColumnId(2, DataType.GS_BLOB);
        MetadataCache cache = new MetadataCache("SRC");
        cache.putTableInfo(77, table);

        String path = new File(tmp.getRoot(), "meta.txt").getPath();
        new MetaDataFileParser(path).saveMeta2File(cache);
        MetadataCache read = new MetadataCache("SRC");
        new MetaDataFileParser(path).parse(read);

        assertEquals(1, read.getMetaCache().size());
        // The cache is keyed by a long oid, hence 77L.
        assertEquals(describe(table), describe(read.getMetaCache().get(77L)));
    }

    @Test
    public void malformedFileGivesItsErrorCode() throws Exception {
        File file = tmp.newFile("meta.txt");
        // A one-line file of three tab-separated fields, which the parser must reject.
        Files.write(file.toPath(), "T\t1\tx\n".getBytes());
        try {
            new MetaDataFileParser(file.getPath()).parse(new MetadataCache("SRC"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZL-0032"));
        }
    }
}
