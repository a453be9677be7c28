/*
 * Builds a real JKS key store with the JDK's keytool: an EC key pair valid for 30 days, with
 * secret1 as both passwords. It routes the "alarm" logger into an in-memory writer and calls the
 * singleton context's checkCert three times. The first call must fail with ZL-0024 because group
 * and others can read the file. With owner-only access, a 7-day expiry threshold must log nothing.
 * A 90-day threshold, longer than the certificate's 30 days, must log the expired-certificate
 * alarm.
 */
package com.huawei.gauss.logicrep.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The certificate check as plug-ins and CertChecker call it, with the store's password in plain
 * text (nothing here can make an encrypted one).
 */
public class LogicRepContextImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesAStoreOpenToOthersAndAlarmsForACertificateNearItsEnd() throws Exception {
        File store = new File(tmp.getRoot(), "key.jks");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "EC", "-alias", "k", "-dname", "CN=logicrep", "-validity", "30",
                "-storetype", "JKS", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // keytool must exit with 0; otherwise the store would be missing and every later check
        // would fail for an unrelated reason.
        assertEquals(0, keytool.waitFor());
        StringWriter alarms = new StringWriter();
        // INFO is the lowest level the alarm logger lets through to the writer added below.
        Configurator.setLevel("alarm", Level.INFO);
        LoggerContext logs = (LoggerContext) LogManager.getContext(false);
        WriterAppender appender = WriterAppender.createAppender(null, null, alarms, "alarms", false, true);
        appender.start();
        logs.getConfiguration().getLoggerConfig("alarm").addAppender(appender, null, null);
        // updateLoggers makes the running loggers take up the changed configuration, so the new
        // appender receives their events.
        logs.updateLoggers();
        LogicRepContextImpl context = LogicRepContextImpl.getInstance();

        Files.setPosixFilePermissions(store.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        try {
            context.checkCert(store.getPath(), "secret1", "JKS", true);
            fail("a store others can read was accepted");
        } catch (LogicrepExceptionImpl e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ZL-0024"));
        }
        Files.setPosixFilePermissions(store.toPath(), PosixFilePermissions.fromString("rw-------"));
        ConfigManager.setProperty("ssl.expire.threshold", "7");
        // The threshold is re-parsed after each setProperty, and checkCert is expected to use the
        // freshly parsed value.
        ConfigManager.parseSslExpireThreshold();
        context.checkCert(store.getPath(), "secret1", "JKS", true);
        // With 30 days of validity left and a 7-day threshold, the writer must still be empty.
        assertEquals("", alarms.toString());
        ConfigManager.setProperty("ssl.expire.threshold", "90");
        ConfigManager.parseSslExpireThreshold();
        context.checkCert(store.getPath(), "secret1", "JKS", false);
        assertTrue(alarms.toString(), alarms.toString().contains("|1020021011|SSL CERTIFICATE EXPIRED|"));
    }
}
