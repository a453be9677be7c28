package com.huawei.gauss.etcd;

import static org.junit.Assert.assertEquals;

import com.huawei.gauss.cluster.api.GaussCluster;

import io.etcd.jetcd.Client;
import io.grpc.netty.GrpcSslContexts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Discovery over https, with the CA, certificate and key files that EtcdConfigs names; runs in its
 * own JVM (see the pom) since EtcdConfigs is read once.
 */
public class EtcdClusterInfoTlsTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void discoverOverTls() throws Exception {
        File dir = tmp.getRoot();
        // A P-256 key, not encrypted (-nodes), valid for one day; openssl appends these after each
        // command's own arguments.
        String[] ec = {"-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-days", "1"};
        openssl(dir, ec, "req", "-x509", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=test-ca");
        openssl(dir, ec, "req", "-keyout", "key.pem", "-out", "req.csr", "-subj", "/CN=etcd",
            "-addext", "subjectAltName=DNS:etcd,IP:127.0.0.1");
        // -copy_extensions copy carries the request's subjectAltName into the signed certificate,
        // because x509 -req does not copy extensions by default.
        openssl(dir, new String[0], "x509", "-req", "-in", "req.csr", "-CA", "ca.pem", "-CAkey", "ca.key",
            "-set_serial", "2", "-days", "1", "-copy_extensions", "copy", "-out", "cert.pem");
        File ca = new File(dir, "ca.pem");
        File cert = new File(dir, "cert.pem");
        File key = new File(dir, "key.pem");
        // These must be set before this JVM's first build, because EtcdConfigs is read only once.
        System.setProperty(EtcdConfigs.CA_PATH, ca.getPath());
        System.setProperty(EtcdConfigs.CERT_PATH, cert.getPath());
        System.setProperty(EtcdConfigs.KEY_PATH, key.getPath());
        EtcdServer etcd = new EtcdServer(dir, "https", "--cert-file", cert.getPath(), "--key-file", key.getPath(),
            "--trusted-ca-file", ca.getPath(), "--client-cert-auth");
        etcd.start();
        // authority("etcd") makes the hostname check match the DNS name in the SAN rather than the
        // address it connects to.
        try (Client client = Client.builder().endpoints("https://127.0.0.1:" + etcd.port).authority("etcd")
            .sslContext(GrpcSslContexts.forClient().trustManager(ca).keyManager(cert, key).build()).build()) {
            EtcdClusterInfoTest.put(client, "/tls/n1", "ip=127.0.0.3,port=1611,status=online");
            EtcdClusterInfoTest.put(client, "/tls/n2", "ip=127.0.0.2,port=1611,status=online");
            EtcdClusterInfoTest.put(client, "/tls/n3", "ip=127.0.0.1,port=1611,status=offline");
            GaussCluster cluster = new EtcdClusterBuilder().build("127.0.0.1:" + etcd.port + "/tls");
            assertEquals(Arrays.asList("127.0.0.2:1611", "127.0.0.3:1611"), EtcdClusterInfoTest.addresses(cluster));
        } finally {
            etcd.stop();
        }
    }

    /**
     * Runs openssl with args followed by keyArgs in dir, with stdout and stderr merged into
     * openssl.log; a nonzero exit fails the test, and the message names the subcommand and that
     * log.
     */
    static void openssl(File dir, String[] keyArgs, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("openssl"));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(Arrays.asList(keyArgs));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "openssl.log")).start();
        assertEquals("openssl " + args[0] + ", see " + dir + "/openssl.log", 0, p.waitFor());
    }
}
