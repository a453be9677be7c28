/*
 * Stand-in for the source database's redo log writer: from a text description of transactions it
 * writes archived redo log files in the layout that 002_logicrep's redolog reader parses, and can
 * register them in the stand-in catalogue.
 *
 * Description, one action per line; blank lines and lines starting with '#' are ignored:
 *   table <uid> <tid> <oid> <type>...      column i has the i-th type, INTEGER or VARCHAR; column 0 is the key
 *   begin <sid> [<user id>]                 the session's operating user (default 0): groups of a filtered
 *                                           user are skipped by the reader
 *   insert <sid> <oid> <value>...           one value per column
 *   update <sid> <oid> <key> <colId>=<value>...   changed columns in ascending id order
 *   delete <sid> <oid> <key>
 *   ddl <sid> <op> <sub-op> <oid> <sql>...   a DDL statement (entry 254): operation type (5 table, 6 index...),
 *                                           sub-op (3 create, 5 alter table...), object id, then the SQL words
 *                                           joined by single spaces; put it between begin and commit: the
 *                                           begin's user id is the operating user
 *   commit <sid> <scn>
 *   rollback <sid>
 *   switch                                  closes the current file; the next one has asn+1
 * A value is a number, NULL, a word, or a 'quoted string'. Each action is one batch, so the lfn
 * goes up by one per action and carries on across files, write calls, and from the file of asn-1
 * already in dir; in an empty dir it starts after START_LFN, the stand-in catalogue's start point.
 * Files: <dir>/arch_<rst>_<asn>.log, rst 0, 512-byte blocks, little-endian unless asked for big;
 * with a connection also <dir>/current.log.
 */
package com.huawei.gauss.redo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedoLogWriter {
    private static final int BLOCK_SIZE = 512;
    private static final int RST_ID = 0;
    private static final long START_LFN = 1000;
    private static final long MAGIC = 0x5245444F4241544CL;
    private static final Pattern TOKEN = Pattern.compile("[^\\s']*'[^']*'|\\S+");
    private static final String INSERT_ARCHIVED_SQL =
        "INSERT INTO SYS.DV_ARCHIVED_LOGS (NAME, SEQUENCE#, RESETLOGS_ID) VALUES (?, ?, ?)";
    private static final String DELETE_CURRENT_SQL = "DELETE FROM SYS.DV_LOG_FILES WHERE STATUS=?";
    private static final String INSERT_CURRENT_SQL =
        "INSERT INTO SYS.DV_LOG_FILES (FILE_NAME, ASN, RESET_ID, STATUS, WRITE_POS) VALUES (?, ?, ?, ?, ?)";

    private final File dir;
    private final boolean bigEndian;
    private final Map<String, String[]> tables = new HashMap<>();
    private final Map<Integer, Integer> sessionUsers = new HashMap<>();
    private int asn;
    private long lfn;
    private long scn;
    private int entryStart;
    private final ByteArrayOutputStream file = new ByteArrayOutputStream();

    public RedoLogWriter(File dir, int asn, boolean bigEndian) throws IOException {
        this.dir = dir;
        this.asn = asn;
        this.bigEndian = bigEndian;
        dir.mkdirs();
        // the lfn carries on from the last batch of the nearest earlier file in dir, if any
        for (int n = asn - 1; lfn == 0 && name(n).exists(); n--) {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(name(n).toPath())).order(buffer(0).order());
            for (int pos = BLOCK_SIZE; pos < b.limit(); pos += b.getInt(pos + 40)) {
                lfn = bigEndian ? b.getLong(pos + 16) & ((1L << 46) - 1) : b.getLong(pos + 16) >>> 18;
            }
        }
        lfn = lfn == 0 ? START_LFN : lfn;
    }

    private File name(int fileAsn) {
        return new File(dir, "arch_" + RST_ID + "_" + fileAsn + ".log");
    }

    /**
     * Writes the described actions into files from the next asn on and returns them. With a
     * connection each file is added to SYS.DV_ARCHIVED_LOGS, and an empty file of the following asn
     * becomes the one CURRENT row of SYS.DV_LOG_FILES, so a reader waits there for more.
     */
    public static List<File> write(List<String> lines, File dir, int asn, Connection conn, boolean bigEndian)
        throws IOException, SQLException {
        return new RedoLogWriter(dir, asn, bigEndian).write(lines, conn);
    }

    public List<File> write(List<String> lines, Connection conn) throws IOException, SQLException {
        List<File> files = new ArrayList<>();
        for (String line : lines) {
            List<String> a = new ArrayList<>();
            for (Matcher m = TOKEN.matcher(line.trim()); m.find(); ) {
                a.add(m.group());
            }
            if (a.isEmpty() || a.get(0).startsWith("#")) {
                continue;
            } else if ("table".equals(a.get(0))) {
                tables.put(a.get(3), a.toArray(new String[0]));
            } else if ("switch".equals(a.get(0))) {
                files.add(closeFile(conn));
            } else {
                writeBatch(a);
            }
        }
        files.add(closeFile(conn));
        if (conn != null) {
            File current = new File(dir, "current.log");
            Files.write(current.toPath(), header(BLOCK_SIZE));
            try (PreparedStatement del = conn.prepareStatement(DELETE_CURRENT_SQL);
                PreparedStatement ins = conn.prepareStatement(INSERT_CURRENT_SQL)) {
                del.setString(1, "CURRENT");
                del.executeUpdate();
                ins.setString(1, current.getAbsolutePath());
                ins.setInt(2, asn);
                ins.setInt(3, RST_ID);
                ins.setString(4, "CURRENT");
                ins.setLong(5, BLOCK_SIZE);
                ins.executeUpdate();
            }
        }
        return files;
    }

    private File closeFile(Connection conn) throws IOException, SQLException {
        File out = name(asn);
        Files.write(out.toPath(), header(BLOCK_SIZE + file.size()));
        Files.write(out.toPath(), file.toByteArray(), StandardOpenOption.APPEND);
        file.reset();
        if (conn != null) {
            try (PreparedStatement ps = conn.prepareStatement(INSERT_ARCHIVED_SQL)) {
                ps.setString(1, out.getAbsolutePath());
                ps.setInt(2, asn);
                ps.setInt(3, RST_ID);
                ps.executeUpdate();
            }
        }
        asn++;
        return out;
    }

    // first scn, last scn, write position, asn, block size, rst id; the rest of the block is unused
    private byte[] header(long writePos) {
        return buffer(BLOCK_SIZE).putLong(0).putLong(scn).putLong(writePos).putInt(asn).putInt(BLOCK_SIZE)
            .putInt(RST_ID).array();
    }

    // one batch = 64-byte head, one part (size, one group), 24-byte tail, padded to whole blocks
    private void writeBatch(List<String> a) {
        int sid = Integer.parseInt(a.get(1));
        String[] table = a.size() > 2 ? tables.get(a.get(2)) : null;
        ByteBuffer g = buffer(65536);
        g.position(16);
        switch (a.get(0)) {
            case "begin":
                sessionUsers.put(sid, a.size() > 2 ? Integer.parseInt(a.get(2)) : 0);
                end(start(g, 3, 0).putLong(0));
                break;
            case "commit":
            case "rollback":
                scn = a.size() > 2 ? Long.parseLong(a.get(2)) : scn;
                start(g, 4, 0).putLong(scn).putInt(0).put((byte) 0);
                end(g.put((byte) ("commit".equals(a.get(0)) ? 1 : 0)));
                break;
            case "insert":
                List<Object> values = new ArrayList<>();
                for (int i = 3; i < a.size(); i++) {
                    values.add(value(table[i + 1], a.get(i)));
                }
                end(logicData(start(g, 250, 0x10).putShort((short) values.size()).putShort((short) 0), table));
                end(row(start(g, 155, 1).put(new byte[12]), values).putShort((short) 0));
                break;
            case "update":
                List<Integer> ids = new ArrayList<>();
                values = new ArrayList<>();
                for (int i = 4; i < a.size(); i++) {
                    int eq = a.get(i).indexOf('=');
                    ids.add(Integer.parseInt(a.get(i).substring(0, eq)));
                    values.add(value(table[4 + ids.get(ids.size() - 1)], a.get(i).substring(eq + 1)));
                }
                start(g, 251, 0x10).putShort((short) ids.size()).put((byte) 1).put((byte) 0);
                end(key(logicData(columnIds(g, ids), table), value(table[4], a.get(3))));
                start(g, 157, 1).put(new byte[12]).putShort((short) ids.size()).putShort((short) 0);
                end(row(columnIds(g, ids), values));
                break;
            case "delete":
                end(key(logicData(start(g, 252, 0x10), table), value(table[4], a.get(3))));
                break;
            case "ddl":
                byte[] sql = String.join(" ", a.subList(5, a.size())).getBytes(StandardCharsets.UTF_8);
                start(g, 254, 1).putShort(Short.parseShort(a.get(2))).putShort(Short.parseShort(a.get(3)))
                    .putInt(Integer.parseInt(a.get(4))).putInt(sql.length);
                end(g.put(sql));
                break;
            default:
                throw new IllegalArgumentException("unknown redo action: " + a);
        }
        int groupSize = g.position();
        g.putLong(0, ++lfn).putShort(8, (short) sid).putShort(10, (short) groupSize);
        g.putShort(12, (short) (int) sessionUsers.getOrDefault(sid, 0));
        int size = 64 + 4 + groupSize + 24;
        int space = (size + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        int blockId = 1 + file.size() / BLOCK_SIZE;
        long lfnBits = bigEndian ? ((long) RST_ID << 46) | lfn : (lfn << 18) | RST_ID;
        ByteBuffer b = buffer(space).putLong(MAGIC).putInt(asn).putInt(blockId).putLong(lfnBits).putLong(scn)
            .putInt(0).putInt(size).putInt(space).put((byte) 1).put((byte) 0).putShort((short) 1);
        b.position(64);
        b.putInt(groupSize).put(g.array(), 0, groupSize).putLong(MAGIC).putInt(asn).putInt(blockId).putLong(lfnBits);
        file.write(b.array(), 0, space);
    }

    private ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    private static Object value(String type, String token) {
        if ("NULL".equals(token)) {
            return null;
        }
        String text = token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
        return "INTEGER".equals(type) ? (Object) Integer.valueOf(text) : text;
    }

    // entry head: size (set by end), type, flag
    private ByteBuffer start(ByteBuffer g, int type, int flag) {
        entryStart = g.position();
        return g.putShort((short) 0).put((byte) type).put((byte) flag);
    }

    private void end(ByteBuffer g) {
        pad(g).putShort(entryStart, (short) (g.position() - entryStart));
    }

    private static ByteBuffer pad(ByteBuffer g) {
        while (g.position() % 4 != 0) {
            g.put((byte) 0);
        }
        return g;
    }

    private static ByteBuffer logicData(ByteBuffer g, String[] table) {
        // table id, user id, object id
        return g.putInt(Integer.parseInt(table[2])).putInt(Integer.parseInt(table[1]))
            .putInt(Integer.parseInt(table[3]));
    }

    private static ByteBuffer columnIds(ByteBuffer g, List<Integer> ids) {
        for (int id : ids) {
            g.putShort((short) id);
        }
        return pad(g);
    }

    // key of one column, id 0: count, pad, 16 ids, 16 sizes (0xFFFF for NULL), then the raw value
    private ByteBuffer key(ByteBuffer g, Object value) {
        byte[] raw = value == null ? new byte[0] : value instanceof Integer
            ? buffer(4).putInt((Integer) value).array() : ((String) value).getBytes(StandardCharsets.UTF_8);
        g.putShort((short) 1).putShort((short) 0).put(new byte[32]);
        return g.putShort((short) (value == null ? 0xFFFF : raw.length)).put(new byte[30]).put(raw);
    }

    // row: size, column count (10 bits), itl, bitmap of 2 bits per column (0 NULL, 1 four bytes,
    // 3 length-prefixed), then the values; VARCHAR values are padded to 4 bytes
    private ByteBuffer row(ByteBuffer g, List<Object> values) {
        int start = g.position();
        int count = values.size();
        int bitmapStart = start + 5;
        g.putShort((short) 0).putShort((short) (bigEndian ? count << 6 : count)).put((byte) 0);
        g.put(new byte[3 + (count + 3) / 16 * 4]);
        for (int i = 0; i < count; i++) {
            Object v = values.get(i);
            int code = v == null ? 0 : v instanceof Integer ? 1 : 3;
            g.put(bitmapStart + i / 4, (byte) (g.get(bitmapStart + i / 4) | code << (i % 4 * 2)));
            if (code == 1) {
                g.putInt((Integer) v);
            } else if (code == 3) {
                byte[] bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
                pad(g.putShort((short) bytes.length).put(bytes));
            }
        }
        return g.putShort(start, (short) (g.position() - start));
    }

    /**
     * args: description file, output dir, start asn, [jdbc url, user, password], [big]
     */
    public static void main(String[] args) throws Exception {
        boolean big = "big".equals(args[args.length - 1]);
        Connection conn = args.length >= 6 ? DriverManager.getConnection(args[3], args[4], args[5]) : null;
        try {
            List<String> lines = Files.readAllLines(new File(args[0]).toPath());
            for (File f : write(lines, new File(args[1]), Integer.parseInt(args[2]), conn, big)) {
                System.out.println(f);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
}
