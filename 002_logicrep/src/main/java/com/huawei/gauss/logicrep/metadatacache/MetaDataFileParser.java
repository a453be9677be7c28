/*
 * Turns the metadata cache into tab-separated UTF-8 text and back. saveMeta2File writes one T line
 * per cache table and then its columns in getColumnInfosForId order. parse builds a TableInfoImpl
 * for each T line, registers it under its oid, and attaches the C lines that follow to the most
 * recent table. Errors while reading, including bad numbers, are reported as LogicrepExceptionImpl
 * with the line number reached.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The metadata file of -g (written) and -m (read): one tab-separated line per table,
 * "T oid userId tableId orgScn chgScn userName tableName", followed by one line per column in id
 * order, "C id name dataType size precision scale flags nullable isKey defaultText", where a null
 * default text is written as \N.
 */
public class MetaDataFileParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataFileParser.class);
    private static final String SEP = "\t";
    private static final String NULL_TEXT = "\\N";
    /**
     * A line is split with limit -1, so trailing empty fields count: a T line needs exactly 8
     * fields and a C line exactly 11.
     */
    private static final int TABLE_FIELDS = 8;
    private static final int COLUMN_FIELDS = 11;
    /**
     * Columns with bit 2 or bit 64 set (66 = 64 + 2) are not added to the table's by-name map.
     */
    private static final int COLUMN_FLAG_DELETED_OR_VIRTUAL = 66;

    private final String filePath;

    public MetaDataFileParser(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Writes every table of the cache.
     */
    public void saveMeta2File(MetadataCache cache) throws Exception {
        // Creates or truncates the file. Only opening it can raise IOException here, because
        // PrintWriter records write errors for checkError instead of throwing.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(new File(filePath).toPath(),
                StandardCharsets.UTF_8))) {
            for (TableInfoImpl table : cache.getMetaCache().values()) {
                // For example, oid 5, user 2, table 3, scns 100 and 120, user U1 and table T1 give
                // "T\t5\t2\t3\t100\t120\tU1\tT1".
                out.println(String.join(SEP, "T", String.valueOf(table.getOId()), String.valueOf(table.getUserId()),
                        String.valueOf(table.getTableId()), String.valueOf(table.getOrgScn()),
                        String.valueOf(table.getChgScn()), table.getUserName(), table.getTableName()));
                for (ColumnInfoImpl col : table.getColumnInfosForId()) {
                    // Nullable is written as 1 or 0, and isKey comes from the table's primary key
                    // columns rather than from the column itself.
                    out.println(String.join(SEP, "C", String.valueOf(col.getId()), col.getName(),
                            String.valueOf(col.getDataType()), String.valueOf(col.getSize()),
                            String.valueOf(col.getPricision()), String.valueOf(col.getScale()),
                            String.valueOf(col.getFlag()), col.nullable() ? "1" : "0",
                            table.isPKColumn(col) ? "1" : "0",
                            col.getDefaultText() == null ? NULL_TEXT : col.getDefaultText()));
                }
            }
        } catch (IOException e) {
            LOGGER.error("{} failed to write metadata file {}.", LogicRepErrorCode.ERR_METADATAFILE_PATH_INVALID,
                    filePath, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_METADATAFILE_PATH_INVALID
                    + "failed to write metadata file " + filePath, e);
        }
    }

    /**
     * Reads the file into the cache, table by table.
     */
    public void parse(MetadataCache cache) throws Exception {
        // A missing path is caught here so it gets the path-invalid code rather than a format
        // error.
        if (!new File(filePath).isFile()) {
            LOGGER.error("{} metadata file {} not found.", LogicRepErrorCode.ERR_METADATAFILE_PATH_INVALID, filePath);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_METADATAFILE_PATH_INVALID
                    + "metadata file " + filePath + " not found.");
        }
        // Declared outside the try so the catch can report it; it stays 0 if reading fails before
        // the first line.
        int lineNo = 0;
        try (BufferedReader in = Files.newBufferedReader(new File(filePath).toPath(), StandardCharsets.UTF_8)) {
            TableInfoImpl table = null;
            String line;
            while ((line = in.readLine()) != null) {
                lineNo++;
                String[] f = line.split(SEP, -1);
                // Each T line becomes the current table and is put into the cache at once, so the
                // column lines that follow fill the object already cached.
                if (f.length == TABLE_FIELDS && "T".equals(f[0])) {
                    table = new TableInfoImpl();
                    table.setOId(Long.parseLong(f[1]));
                    table.setUserId(Long.parseLong(f[2]));
                    table.setTableId(Long.parseLong(f[3]));
                    table.setOrgScn(Long.parseLong(f[4]));
                    table.setChgScn(Long.parseLong(f[5]));
                    table.setUserName(f[6]);
                    table.setTableName(f[7]);
                    cache.putTableInfo(table.getOId(), table);
                } else if (f.length == COLUMN_FIELDS && "C".equals(f[0]) && table != null) {
                    addColumn(table, f);
                } else if (!line.isEmpty()) {
                    throw new IllegalArgumentException("unexpected line");
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.error("{} invalid metadata file {} at line {}.", LogicRepErrorCode.ERR_METADATA_FILE_FORMAT_INVALID,
                    filePath, lineNo, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_METADATA_FILE_FORMAT_INVALID
                    + "invalid metadata file " + filePath + " at line " + lineNo, e);
        }
    }

    /**
     * Rebuilds one column from a C line, taking its user and table ids from the current table. It
     * always adds the column to the id list, and adds it to the primary key list, the LOB ids and
     * the name map only when each condition below holds.
     */
    private static void addColumn(TableInfoImpl table, String[] f) {
        ColumnInfoImpl col = new ColumnInfoImpl();
        col.setUserId(table.getUserId());
        col.setTableId(table.getTableId());
        col.setColumnId(Integer.parseInt(f[1]));
        col.setColumnName(f[2]);
        col.setColumnDataType(Integer.parseInt(f[3]));
        col.setSize(Integer.parseInt(f[4]));
        col.setPricision(Integer.parseInt(f[5]));
        col.setScale(Integer.parseInt(f[6]));
        col.setFlag(Integer.parseInt(f[7]));
        // Byte.parseByte reads the 1 or 0 written by saveMeta2File.
        col.setNullable(Byte.parseByte(f[8]));
        // \N reads back as null; any other text, including the empty string, is kept as it is.
        col.setDefaultText(NULL_TEXT.equals(f[10]) ? null : f[10]);
        if ("1".equals(f[9])) {
            table.addPKColumnInfo(col);
        }
        if (col.getDataType() == DataType.GS_BLOB || col.getDataType() == DataType.GS_CLOB) {
            table.putLobColumnId(col.getId(), col.getDataType());
        }
        // For example, flag 2 gives 2 & 66 = 2, so the column is left out of the name map; flag 1
        // gives 0, so it is added. Either way the id list keeps it, and a later save writes it
        // again.
        if ((col.getFlag() & COLUMN_FLAG_DELETED_OR_VIRTUAL) == 0) {
            table.addColumnInfo(col.getName(), col);
        }
        table.addColumnInfoForId(col);
    }
}
