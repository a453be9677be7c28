/*
 * Runs one real etcd over plain http for the whole class, seeds keys through a jetcd client, and
 * checks the GaussCluster that EtcdClusterBuilder builds from a URL of host, port and key prefix.
 * Each test writes under its own prefix (/discover, /watch, /detect) on the shared server, so
 * their keys do not mix. Results are compared as "ip:port" strings in the order
 * getUsefulNodeListSorted returns them.
 */
package com.huawei.gauss.etcd;

import static org.junit.Assert.assertEquals;

import com.huawei.gauss.cluster.api.GaussCluster;
import com.huawei.gauss.etcd.utils.EtcdUtil;
import com.huawei.gauss.exception.ClusterException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The plug-in against a real etcd over plain http.
 */
public class EtcdClusterInfoTest {
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static EtcdServer etcd;
    private static Client client;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before any build, because EtcdConfigs is read once per JVM; the builder would
        // otherwise use TLS against this http server.
        System.setProperty(EtcdConfigs.USE_SSL, "false");
        etcd = new EtcdServer(TMP.newFolder(), "http");
        etcd.start();
        // A second client, separate from the cluster under test, used only to put and delete the
        // keys that the cluster then has to discover.
        client = Client.builder().endpoints("http://127.0.0.1:" + etcd.port).build();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        client.close();
        etcd.stop();
    }

    @Test
    public void discoverListsReachableNodesSorted() throws Exception {
        put(client, "/discover/n1", "ip=127.0.0.3,port=1611,status=online");
        put(client, "/discover/n2", "ip=127.0.0.2,port=1611,status=online");
        put(client, "/discover/n3", "ip=127.0.0.1,port=1611,status=offline");
        GaussCluster cluster = new EtcdClusterBuilder().build("127.0.0.1:" + etcd.port + "/discover");
        assertEquals(Arrays.asList("127.0.0.2:1611", "127.0.0.3:1611"), addresses(cluster));
    }

    @Test
    public void watchSeesPutAndDelete() throws Exception {
        put(client, "/watch/n1", "ip=127.0.0.2,port=1611,status=online");
        GaussCluster cluster = new EtcdClusterBuilder().build("127.0.0.1:" + etcd.port + "/watch");
        // Put after the build, so the cluster can only learn of it through its watch, not through
        // the initial read.
        put(client, "/watch/n2", "ip=127.0.0.1,port=1611,status=online");
        // Passing false means no detect calls, so the list has to change by the watch alone while
        // awaitAddresses polls.
        awaitAddresses(cluster, false, "127.0.0.1:1611", "127.0.0.2:1611");
        client.getKVClient().delete(bytes("/watch/n2")).get();
        awaitAddresses(cluster, false, "127.0.0.2:1611");
    }

    @Test(timeout = 60000)
    public void detectRebuildsNodesAfterEtcdRestart() throws Exception {
        put(client, "/detect/n1", "ip=127.0.0.2,port=1611,status=online");
        put(client, "/detect/n3", "ip=127.0.0.3,port=1611,status=online");
        GaussCluster cluster = new EtcdClusterBuilder().build("127.0.0.1:" + etcd.port + "/detect");
        // The restart keeps the data dir, so n1 and n3 are still stored when etcd comes back.
        etcd.stop();
        cluster.detect();
        etcd.start();
        put(client, "/detect/n2", "ip=127.0.0.1,port=1611,status=online");
        // deleted while the cluster saw etcd down: the rebuild drops it
        client.getKVClient().delete(bytes("/detect/n3")).get();
        // Passing true makes awaitAddresses call detect on each round: n2 must appear and n3 must
        // be gone.
        awaitAddresses(cluster, true, "127.0.0.1:1611", "127.0.0.2:1611");
    }

    @Test(expected = ClusterException.class)
    public void urlWithoutPathIsRejected() throws Exception {
        // There is no key prefix after the port.
        new EtcdClusterBuilder().build("127.0.0.1:" + etcd.port);
    }

    static void put(Client c, String key, String value) throws Exception {
        c.getKVClient().put(bytes(key), bytes(value)).get();
    }

    static List<String> addresses(GaussCluster cluster) {
        return cluster.getUsefulNodeListSorted().stream().map(n -> n.getIp() + ":" + n.getPort())
            .collect(Collectors.toList());
    }

    /**
     * Polls every 100 ms for up to 10 s until the sorted addresses equal the expected ones,
     * calling detect on each failed round if asked; the last assert reports the difference on
     * timeout.
     */
    private static void awaitAddresses(GaussCluster cluster, boolean detect, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
            && !want.equals(addresses(cluster)); Thread.sleep(100)) {
            if (detect) {
                cluster.detect();
            }
        }
        assertEquals(want, addresses(cluster));
    }

    private static ByteSequence bytes(String s) {
        return ByteSequence.from(s, EtcdUtil.UTF8);
    }
}
