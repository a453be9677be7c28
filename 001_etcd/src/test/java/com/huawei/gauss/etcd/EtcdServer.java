/*
 * Starts /usr/bin/etcd as a single-member cluster named t, with its client URL on port and the
 * given scheme, and its peer URL on peerPort over http. It waits until the client port accepts TCP
 * connections. Both ports are picked once, when the object is built, so stop followed by start
 * reuses the same URLs and data directory. Output from every run is appended to etcd.log in dir.
 */
package com.huawei.gauss.etcd;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs Debian's etcd on 127.0.0.1 at a free port, keeping its data in the given dir across restarts.
 */
final class EtcdServer {
    /**
     * Fixed for the object's lifetime, so a restart listens where clients already point.
     */
    final int port = freePort();
    private final int peerPort = freePort();
    private final File dir;
    private final String scheme;
    private final List<String> tlsArgs;
    private Process process;

    EtcdServer(File dir, String scheme, String... tlsArgs) {
        this.dir = dir;
        this.scheme = scheme;
        this.tlsArgs = Arrays.asList(tlsArgs);
    }

    void start() throws Exception {
        String client = scheme + "://127.0.0.1:" + port;
        String peer = "http://127.0.0.1:" + peerPort;
        // The data directory lives under dir/data, so stored keys survive stop and start.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/etcd", "--name", "t",
            "--data-dir", new File(dir, "data").getPath(), "--listen-client-urls", client,
            "--advertise-client-urls", client, "--listen-peer-urls", peer,
            "--initial-advertise-peer-urls", peer, "--initial-cluster", "t=" + peer));
        cmd.addAll(tlsArgs);
        // appendTo keeps the log of earlier runs when etcd is restarted instead of overwriting it.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "etcd.log")));
        // etcd 3.4 refuses to start on arm64 without this; other platforms ignore it
        pb.environment().put("ETCD_UNSUPPORTED_ARCH", "arm64");
        process = pb.start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each attempt waits at most 200 ms; a successful connect means etcd is listening, and
            // the socket is closed at once.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException e) {
                // Stops at once if etcd has exited rather than waiting out the 20 s deadline.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("etcd did not start, see " + dir + "/etcd.log", e);
                }
                Thread.sleep(100);
            }
        }
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waits up to 10 s for etcd to exit so that a following start can bind the same ports.
        process.waitFor(10, TimeUnit.SECONDS);
    }

    private static int freePort() {
        // Port 0 lets the OS choose a free port; the socket is closed again before etcd binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
