/*
 * Stand-in for the source database server: an H2 1.4.200 TCP server, reachable from this machine
 * only, holding one database in Oracle mode. Each start empties it and loads the catalogue
 * (catalogue.sql, which ends in schema LOGICREP), then runs the SQL files given, in order, in the
 * same session. ZenithDriver connects to it.
 * Usage: StandInServer <port> <base dir> [SQL file...]; it runs until the process is stopped.
 */
package com.huawei.gauss.jdbc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;
import org.h2.tools.Server;

public final class StandInServer {
    static final String DB_NAME = "logicrep";

    private StandInServer() {
    }

    /**
     * Starts the server on the port with the database files under baseDir, and loads the
     * catalogue and then the SQL files. Stop it with Server.stop().
     */
    public static Server start(int port, String baseDir, String... sqlFiles) throws SQLException, IOException {
        DeleteDbFiles.execute(baseDir, DB_NAME, true);
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", baseDir,
                "-ifNotExists").start();
        try (Connection conn = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/" + DB_NAME
                + ";MODE=Oracle", "SA", "");
                Reader catalogue = new InputStreamReader(StandInServer.class.getResourceAsStream("/catalogue.sql"),
                        StandardCharsets.UTF_8)) {
            RunScript.execute(conn, catalogue);
            for (String file : sqlFiles) {
                try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
                    RunScript.execute(conn, reader);
                }
            }
        } catch (SQLException | IOException | RuntimeException e) {
            // otherwise the server's thread would keep a failed start's process alive
            server.stop();
            throw e;
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println(server.getStatus());
    }
}
