package com.huawei.gauss.logicrep.logicrep;

import com.huawei.gauss.jdbc.StandInServer;
import com.huawei.gauss.redo.RedoLogWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.h2.tools.Server;

/**
 * Test rig: the stand-in source and destination servers on free ports with the demo table, the shipped conf beside the program's classes, the stand-in redo log writer,
 * and the program run as a user runs it, in a process of its own.
 */
public class StandInRig implements Closeable {
    public final String srcUrl;
    public final String dstUrl;

    /**
     * Working directory of the launched program; it also holds the server data, the redo folder
     * and one runN.txt output file per launch.
     */
    public final File dir;
    /**
     * Conf folder inside the classes location, deleted and copied afresh from the project's conf
     * folder by every constructor call.
     */
    public final File conf;
    private final Server src;
    private final Server dst;
    private final RedoLogWriter writer;
    /**
     * Every process started and not yet stopped, in launch order; run relies on the last entry
     * being the one it just started.
     */
    private final List<Process> programs = new ArrayList<>();
    /**
     * Launch counter, incremented before use, so output files are named run1.txt, run2.txt and so
     * on.
     */
    private int runs;

    public StandInRig(File dir, boolean bigEndian) throws Exception {
        this.dir = dir;
        // Location of the compiled program classes, taken from the code source of the main class;
        // the conf copy is placed inside it.
        File classes = new File(ZLogCatcherMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        conf = new File(classes, "conf");
        if (conf.exists()) {
            // Deletes any leftover copy in reverse path order, so children come before their
            // parent folder and each folder is empty when its own delete runs.
            try (Stream<Path> old = Files.walk(conf.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // Copies the conf tree found relative to the current working directory; Files.walk yields
        // a folder before its contents, so folders exist before files are copied in, and
        // Files.copy without options would fail on an existing target, which the deletion above
        // rules out.
        try (Stream<Path> shipped = Files.walk(new File("conf").toPath())) {
            for (Path p : (Iterable<Path>) shipped::iterator) {
                Path to = conf.toPath().resolve(new File("conf").toPath().relativize(p));
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        // The source server is seeded with the progress-table script and the demo source schema,
        // the destination only with the demo destination schema.
        src = StandInServer.start(0, new File(dir, "src").getPath(), "src/main/sql/logicrep_progress.sql",
                "../stubs/demo/src.sql");
        dst = StandInServer.start(0, new File(dir, "dst").getPath(), "../stubs/demo/dst.sql");
        srcUrl = "jdbc:standin:@127.0.0.1:" + src.getPort();
        dstUrl = "jdbc:standin:@127.0.0.1:" + dst.getPort();
        // Points the copied datasource.properties at the live servers by replacing the fixed ports
        // 9092 and 9093 written in it; text lacking those exact strings is left unchanged.
        Path datasource = new File(conf, "datasource.properties").toPath();
        String text = new String(Files.readAllBytes(datasource), StandardCharsets.UTF_8);
        Files.write(datasource, text.replace("@127.0.0.1:9092", "@127.0.0.1:" + src.getPort())
                .replace("@127.0.0.1:9093", "@127.0.0.1:" + dst.getPort()).getBytes(StandardCharsets.UTF_8));
        File redo = new File(dir, "redo");
        redo.mkdirs();
        // Redo files go to dir/redo, written with the caller's bigEndian flag.
        writer = new RedoLogWriter(redo, 1, bigEndian);
    }

    /**
     * Rewrites one key of the copied init.properties through Properties load and store, so the
     * other keys keep their values but the file's comments and key order are not preserved.
     */
    public void setInit(String key, String value) throws Exception {
        Properties props = new Properties();
        File file = new File(conf, "init.properties");
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    /** Writes redo log files with the stand-in writer and registers them in the source catalogue. */
    public void writeRedo(String... lines) throws Exception {
        // Opens a fresh source connection for each call and closes it once the writer returns.
        try (Connection conn = DriverManager.getConnection(srcUrl, "LOGICREP", "")) {
            writer.write(Arrays.asList(lines), conn);
        }
    }

    /**
     * Runs any statement and returns each result row as its column values joined by commas, a null
     * column showing as the text null; statements without a result set, such as DDL or DML, give
     * an empty list.
     */
    public static List<String> query(String url, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, "LOGICREP", "");
                Statement stmt = conn.createStatement()) {
            if (!stmt.execute(sql)) {
                return rows;
            }
            ResultSet res = stmt.getResultSet();
            while (res.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= res.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "," : "").append(res.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Starts the program; its console output goes to the returned file. */
    public File start(String... args) throws Exception {
        // Both stdout and stderr of the process end up in this file, because of
        // redirectErrorStream below.
        File out = new File(dir, "run" + (++runs) + ".txt");
        // Uses the same Java binary and classpath as the test JVM and takes the log configuration
        // from the conf copy, followed by the main class and the caller's arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dlog4j.configurationFile=" + new File(conf, "log4j2.xml"), ZLogCatcherMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The process runs in dir, so relative paths the program uses resolve there.
        programs.add(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start());
        return out;
    }

    /** Runs the program to its end and returns what it printed. */
    public String run(String... args) throws Exception {
        File out = start(args);
        Process program = programs.get(programs.size() - 1);
        // Waits at most 60 seconds; on timeout the process stays in the list and is ended later by
        // stop or close.
        if (!program.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("program still running: " + read(out));
        }
        return read(out);
    }

    /**
     * Asks each process to end and waits up to 20 seconds apiece, then forgets all of them,
     * including any still alive after its wait.
     */
    public void stop() throws Exception {
        for (Process program : programs) {
            program.destroy();
            program.waitFor(20, TimeUnit.SECONDS);
        }
        programs.clear();
    }

    /**
     * Reads the whole file as UTF-8, as used for the program's output files.
     */
    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 200 ms; once 90 seconds have passed, the condition gets one more check after the
     * last sleep and then fails with an AssertionError.
     */
    public static void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /** Waits until the query gives these rows. */
    public static void awaitRows(String url, String sql, String... rows) throws Exception {
        List<String> want = Arrays.asList(rows);
        // One-element array so the lambda can record the last result for the failure message.
        List<String>[] got = new List[1];
        try {
            await(sql, () -> {
                try {
                    got[0] = query(url, sql);
                    return got[0].equals(want);
                } catch (Exception e) {
                    // A query error, such as a table not yet created, counts as not ready, and
                    // polling goes on.
                    return false;
                }
            });
        } catch (AssertionError e) {
            // Replaces the generic timeout message with the expected and last seen rows; got[0] is
            // still null if no query ever succeeded.
            throw new AssertionError(sql + ": expected " + want + " but was " + got[0]);
        }
    }

    @Override
    public void close() {
        try {
            stop();
        } catch (Exception e) {
            // the servers are stopped all the same
        }
        src.stop();
        dst.stop();
    }
}
