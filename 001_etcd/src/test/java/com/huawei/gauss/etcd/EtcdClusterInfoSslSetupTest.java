package com.huawei.gauss.etcd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.gauss.exception.ClusterException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/**
 * A TLS setup that fails with a login configured; a class of its own since EtcdConfigs is read once
 * per JVM and the login would break the discovery over TLS.
 */
public class EtcdClusterInfoSslSetupTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void failedSslSetupNamesTheFilesButNotThePassword() throws Exception {
        File dir = tmp.getRoot();
        EtcdClusterInfoTlsTest.openssl(dir, new String[] {"-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
            "-nodes", "-days", "1"}, "req", "-x509", "-keyout", "key.pem", "-out", "cert.pem", "-subj", "/CN=etcd");
        // the same certificate twice is no chain
        byte[] cert = Files.readAllBytes(new File(dir, "cert.pem").toPath());
        File chain = tmp.newFile("chain.pem");
        Files.write(chain.toPath(), (new String(cert) + new String(cert)).getBytes());
        System.setProperty(EtcdConfigs.CA_PATH, new File(dir, "cert.pem").getPath());
        System.setProperty(EtcdConfigs.CERT_PATH, chain.getPath());
        System.setProperty(EtcdConfigs.KEY_PATH, new File(dir, "key.pem").getPath());
        // A login is set so that the test can check its password never reaches the exception
        // message.
        System.setProperty(EtcdConfigs.ETCD_LOGINNAME, "root");
        System.setProperty(EtcdConfigs.ETCD_LOGINCER, "pass-word-1");
        try {
            // This test starts no etcd on this port. The build is expected to fail while loading
            // the certificate files, not while connecting.
            new EtcdClusterBuilder().build("127.0.0.1:19000/ssl");
            fail();
        } catch (ClusterException e) {
            // The message must name the chain file that could not be used, so the bad input can be
            // found.
            assertTrue(e.getMessage(), e.getMessage().contains(chain.getPath()));
            assertFalse(e.getMessage(), e.getMessage().contains("pass-word-1"));
        }
    }
}
