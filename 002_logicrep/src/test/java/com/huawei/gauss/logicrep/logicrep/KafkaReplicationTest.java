/*
 * Runs the whole program through StandInRig with KafkaReplayer as the replayer and the repconf
 * pointed at the kafkadb destination. It uses a ZooKeeper and Kafka broker started once per class
 * on ports the OS picks. Each test writes redo entries, starts the program and reads the JSON
 * records back from partition 0 of a topic with a plain consumer, after removing the time fields.
 * One test checks the ordered change records and the saved SCN. The other rewrites the topic file
 * while the program runs and expects later records under the new topic.
 */
package com.huawei.gauss.logicrep.logicrep;

import static com.huawei.gauss.logicrep.logicrep.StandInRig.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.Option;

/**
 * The program with KafkaReplayer and the shipped kafka destination, against a real broker (with its
 * ZooKeeper) started here on free ports; the records are read back with a consumer.
 */
public class KafkaReplicationTest {
    /**
     * As a class rule, the folder outlives every test of the class and is deleted only after
     * stopBroker has run.
     */
    @ClassRule
    public static TemporaryFolder brokerDir = new TemporaryFolder();

    private static ServerCnxnFactory zooKeeper;
    private static KafkaServer broker;
    /**
     * host:port of the broker's PLAINTEXT listener; startBroker sets it, and both the consumer and
     * the edited datasource.properties use it.
     */
    private static String servers;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInRig rig;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Port 0 lets the OS choose a free port, allowing at most 10 client connections. ZooKeeper
        // keeps snapshots and logs in the class folder and ticks every 500 ms.
        zooKeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        zooKeeper.startup(new ZooKeeperServer(brokerDir.getRoot(), brokerDir.getRoot(), 500));
        Properties props = new Properties();
        props.put("zookeeper.connect", "127.0.0.1:" + zooKeeper.getLocalPort());
        // Port 0 again; the port actually bound is read back with boundPort once the broker has
        // started.
        props.put("listeners", "PLAINTEXT://127.0.0.1:0");
        props.put("log.dirs", brokerDir.newFolder().getPath());
        broker = new KafkaServer(new KafkaConfig(props), Time.SYSTEM, Option.empty(), false);
        broker.startup();
        servers = "127.0.0.1:" + broker.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT));
    }

    @AfterClass
    public static void stopBroker() {
        // The broker is a ZooKeeper client, so it is shut down first.
        broker.shutdown();
        zooKeeper.shutdown();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** The rig with the shipped conf switched to Kafka as the README says, on this test's broker. */
    private void startProgram() throws Exception {
        rig = new StandInRig(tmp.getRoot(), false);
        rig.setInit("replayer.class", "com.huawei.gauss.logicrep.plugin.replayer.kafka.KafkaReplayer");
        // The repconf's destination switches from dstdb to kafkadb. The broker address shipped in
        // datasource.properties is replaced by this test's broker.
        edit("repconf/rep1.xml", "dstName=\"dstdb\"", "dstName=\"kafkadb\"");
        edit("datasource.properties", "127.0.0.1:9094", servers);
    }

    /**
     * A plain text replace over the whole file in UTF-8: every occurrence of from changes, and a
     * missing one leaves the file untouched.
     */
    private void edit(String file, String from, String to) throws Exception {
        Path path = new File(rig.conf, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the topic until count records are in (or a minute is up) and half a second more, the times left out. */
    private static List<String> consume(String topic, int count) {
        Properties props = new Properties();
        props.put("bootstrap.servers", servers);
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        List<String> got = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            // assign plus seekToBeginning reads partition 0 from its first offset without a
            // consumer group, so every call counts the earlier records again.
            consumer.assign(Collections.singletonList(new TopicPartition(topic, 0)));
            consumer.seekToBeginning(consumer.assignment());
            // Polls in 200 ms steps until count records have arrived or 60 s have passed. The
            // extra 500 ms poll afterwards catches any surplus records, so a duplicate makes the
            // caller's size or list check fail.
            long end = System.currentTimeMillis() + 60000;
            do {
                consumer.poll(Duration.ofMillis(200)).forEach(record -> got.add(record.value()));
            } while (got.size() < count && System.currentTimeMillis() < end);
            consumer.poll(Duration.ofMillis(500)).forEach(record -> got.add(record.value()));
        }
        // Removes each ,"msgTime":"…" and ,"txTime":"…" member so that the expected records can be
        // written as fixed strings.
        got.replaceAll(value -> value.replaceAll(",\"msgTime\":\"[^\"]*\"|,\"txTime\":\"[^\"]*\"", ""));
        return got;
    }

    @Test
    public void sendsEachChangeOfTheMappedTablesInOrder() throws Exception {
        startProgram();
        // Catalogue rows for T2 (user 1, table 2, object 1002, one ID column) let its redo insert
        // be decoded like T1's.
        query(rig.srcUrl, "insert into SYS.SYS_TABLES (USER#, ID, OBJ#, NAME) values (1, 2, 1002, 'T2')");
        query(rig.srcUrl, "insert into SYS.SYS_COLUMNS (USER#, TABLE#, ID, NAME, DATATYPE, BYTES) values (1, 2, 0, 'ID', 20001, 4)");
        // LOGICREP.T2 matches no topic.
        rig.writeRedo("table 1 1 1001 INTEGER VARCHAR", "table 1 2 1002 INTEGER", "begin 1", "insert 1 1001 1 'one'",
                "insert 1 1001 2 'two'", "update 1 1001 1 1='uno'", "delete 1 1001 2", "insert 1 1002 7", "commit 1 100");
        rig.start("-n", "rep1.xml");
        // Common tail of each expected record: dn 1 and SCN 100 from the commit, with seq
        // numbering the four changes 0 to 3 in redo order.
        String rest = ",\"dn\":1,\"opType\":\"%s\",\"scn\":100,\"seq\":%d,\"table\":\"LOGICREP.T1\"}";
        // The update record carries the changed NAME before the key ID, and the delete carries
        // only the key. T2's insert adds no record, which the trailing poll in consume would
        // catch.
        assertEquals(Arrays.asList("{\"data\":{\"ID\":1,\"NAME\":\"one\"}" + String.format(rest, "I", 0),
                "{\"data\":{\"ID\":2,\"NAME\":\"two\"}" + String.format(rest, "I", 1),
                "{\"data\":{\"NAME\":\"uno\",\"ID\":1}" + String.format(rest, "U", 2),
                "{\"data\":{\"ID\":2}" + String.format(rest, "D", 3)), consume("logicrep", 4));
        // the checkpoint is in the source database
        StandInRig.awaitRows(rig.srcUrl, "select COMMITTED_TX_SCN from LOGICREP_PROGRESS", "100");
        // A second invocation with -q reads the saved progress and must report SCN 100.
        String out = rig.run("-n", "rep1.xml", "-q");
        assertTrue(out, out.contains("latest committed trx scn: 100"));
    }

    @Test
    public void followsTheTopicFileWhenItChanges() throws Exception {
        startProgram();
        // The topic name in the topic file is changed before start, so the first transaction is
        // sent to "before".
        edit("topicconf/topic_table.properties", "[logicrep]", "[before]");
        rig.writeRedo("table 1 1 1001 INTEGER VARCHAR", "begin 1", "insert 1 1001 1 'one'", "commit 1 100");
        File out = rig.start("-n", "rep1.xml");
        // Exactly one record is expected; a second would be picked up by consume's trailing poll.
        assertEquals(1, consume("before", 1).size());
        edit("topicconf/topic_table.properties", "[before]", "[after]");
        // Waits for the log line that ends the reload caused by the edit above.
        StandInRig.await("the reload", () -> {
            try {
                return StandInRig.read(out).contains("config reload restart buffer threads end");
            } catch (Exception e) {
                return false;
            }
        });
        // Transaction 2 follows a switch entry and is written only after the reload has finished.
        rig.writeRedo("switch", "begin 2", "insert 2 1001 2 'two'", "commit 2 200");
        // the first transaction is read again from the checkpoint after the reload
        String rest = "},\"dn\":1,\"opType\":\"I\",\"scn\":%d,\"seq\":0,\"table\":\"LOGICREP.T1\"}";
        assertEquals(Arrays.asList("{\"data\":{\"ID\":1,\"NAME\":\"one\"" + String.format(rest, 100),
                "{\"data\":{\"ID\":2,\"NAME\":\"two\"" + String.format(rest, 200)), consume("after", 2));
        // Read from its start again, "before" still has just one record, so the reread transaction
        // went only to "after".
        assertEquals(1, consume("before", 1).size());
    }
}
