/*
 * Checks how TopicAndTableMapping reads <conf>/topicconf/topic_table.properties and how its
 * singleton behaves when a load fails or another caller arrives during a load. Each test writes
 * the file text into a temporary folder and calls getInstance with a proxied LogicRepContext whose
 * config answers with that folder. A hook passed to load runs inside that config call, that is,
 * while the mapping is being loaded, which lets a test start a second caller at that moment. After
 * each test the instance is cleared, so every test reads its own text.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.gauss.logicrep.sdk.ConfigInfo;
import com.huawei.gauss.logicrep.sdk.LogicRepContext;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The topic file, <conf>/topicconf/topic_table.properties, as TopicAndTableMapping reads it.
 */
public class TopicAndTableMappingTest {
    /**
     * A fresh folder per test keeps one test's topic file from being read in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Loads with a hook that does nothing.
     */
    private TopicAndTableMapping load(String text) throws Exception {
        return load(text, () -> null);
    }

    /**
     * duringLoad runs when the load asks for the conf folder.
     */
    private TopicAndTableMapping load(String text, Callable<?> duringLoad) throws Exception {
        // mkdir's result is ignored because a second load in the same test, or in tearDown, finds
        // the folder already there and only rewrites the file.
        File dir = new File(tmp.getRoot(), "topicconf");
        dir.mkdir();
        Files.write(new File(dir, "topic_table.properties").toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Every ConfigInfo method runs the hook and then returns the root path, so the hook fires
        // on whatever config call the load makes.
        ConfigInfo config = (ConfigInfo) Proxy.newProxyInstance(ConfigInfo.class.getClassLoader(),
            new Class<?>[] {ConfigInfo.class}, (proxy, method, args) -> {
                duringLoad.call();
                return tmp.getRoot().getPath();
            });
        // Every method of the context returns the config proxy.
        LogicRepContext context = (LogicRepContext) Proxy.newProxyInstance(LogicRepContext.class.getClassLoader(),
            new Class<?>[] {LogicRepContext.class}, (proxy, method, args) -> config);
        return TopicAndTableMapping.getInstance(context);
    }

    /**
     * Runs after each test, so topics loaded in one test are not carried into the next through the
     * singleton.
     */
    @After
    public void tearDown() throws Exception {
        // Loads an empty file where a test's load failed, then drops the instance.
        load("").clearInstance();
    }

    /**
     * Traced through the text: the line before any section is dropped, and [partitioner] gives
     * only the class name, not a topic. PARTITION.NUM counts in any case. " logicrep.t1 , SCOTT.*"
     * is split at the comma, trimmed and upper-cased, and "*" becomes ".*". The line "no value" is
     * skipped, and [no tables], which has no table.name, yields no topic.
     */
    @Test
    public void readsTopicsTablePatternsAndThePartitioner() throws Exception {
        TopicAndTableMapping mapping = load("ignored=before any section\n[partitioner]\nclass.name=some.Partitioner\n"
            + "[t1]\nPARTITION.NUM=2\ntable.name= logicrep.t1 , SCOTT.*\nno value\n[no tables]\npartition.num=1\n");
        assertEquals(Collections.singleton("t1"), mapping.getTopicToTable().keySet());
        assertEquals(2, mapping.getTopicToTable().get("t1").getPartitionNum());
        assertEquals(Arrays.asList("LOGICREP.T1", "SCOTT..*"), mapping.getTopicToTable().get("t1").getTables());
        assertEquals("some.Partitioner", mapping.getPartClassName());
    }

    /**
     * The duplicate [t1] must fail, and the coded message is found two causes down in the
     * LogicrepKafkaException.
     */
    @Test
    public void rejectsATopicNamedTwiceThenLoadsTheMendedFile() throws Exception {
        try {
            load("[t1]\ntable.name=A.B\n[t1]\ntable.name=C.D\n");
            fail();
        } catch (LogicrepKafkaException e) {
            assertTrue(e.getCause().getCause().getMessage(), e.getCause().getCause().getMessage()
                .startsWith(LogicRepErrorCode.ERR_TOPICNAME_DUPLICATED + "topic name duplicated: t1"));
        }
        // the failed load is tried again on the next call
        assertEquals(Collections.singleton("t1"), load("[t1]\ntable.name=A.B\n").getTopicToTable().keySet());
    }

    /**
     * If the second caller did not wait, it would return during the one-second join, before t1 was
     * loaded, and seen would lack t1.
     */
    @Test
    public void anotherCallerWaitsUntilTheMappingIsLoaded() throws Exception {
        // A plain HashSet is enough: only the other thread writes it, and the final join makes
        // those writes visible to this thread.
        Set<String> seen = new HashSet<>();
        Thread other = new Thread(() -> {
            try {
                // An exception here only ends the thread, but it leaves seen empty, so the
                // assertion below still fails.
                seen.addAll(TopicAndTableMapping.getInstance(null).getTopicToTable().keySet());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // the other caller comes while the load runs; it gets a second to return before the load goes on
        load("[t1]\ntable.name=A.B\n", () -> {
            other.start();
            // The join is expected to time out, since the other caller should still be blocked;
            // the load then goes on and finishes.
            other.join(1000);
            return null;
        });
        // Waits with no time limit for the other caller, which can return only after the load has
        // finished.
        other.join();
        assertEquals(Collections.singleton("t1"), seen);
    }
}
