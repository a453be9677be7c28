/*
 * Provides a single shared replication context that, after init, exposes metadata and config
 * objects, decrypts passwords and validates keystore and truststore files. checkCert drives the
 * certificate path. It turns a plain path into a file URL and loads the store, registering
 * BouncyCastle first for PKCS12. It then requires owner-only read or read-write permission.
 * Finally it raises an alarm and a warning for each X.509 certificate near or past the configured
 * expiry threshold. Load and permission failures surface as LogicrepExceptionImpl, while failures
 * in the expiry check are only logged.
 */
package com.huawei.gauss.logicrep.context;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.metadatacache.MetaDataInfoImpl;
import com.huawei.gauss.logicrep.om.Aes256Algorithm;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.CloseResourceUtil;
import com.huawei.gauss.logicrep.om.ConfigInfoImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.ConfigInfo;
import com.huawei.gauss.logicrep.sdk.LogicRepContext;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.sdk.MetadataInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the LogicRepContext.
 *
 */
public class LogicRepContextImpl implements LogicRepContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicRepContextImpl.class);

    /**
     * Guards the one-time creation of bouncyCastleProvider in addBouncyCastleProvider.
     */
    private static final Object PROVIDER_LOCK = new Object();

    /**
     * Created lazily and volatile, so the unlocked null test in addBouncyCastleProvider sees a
     * fully built provider.
     */
    private static volatile BouncyCastleProvider bouncyCastleProvider = null;

    /**
     * Serializes creation of instance in getInstance and is acquired interruptibly.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Volatile, so the fast path in getInstance, which reads it without the lock, sees a fully built
     * instance; written only while the lock is held.
     */
    private static volatile LogicRepContextImpl instance;

    /**
     * Null until init runs, so getMetadataInfo returns null before then.
     */
    private MetaDataInfoImpl metaDataInfoImpl;

    /**
     * Created by init, so getConfigInfo returns null before then.
     */
    private ConfigInfoImpl configInfoImpl;

    /**
     * Private, so instances come from getInstance.
     */
    private LogicRepContextImpl() {}

    /**
     * Get current LogicRepContextImpl instance
     *
     * @return current LogicRepContextImpl instance
     */
    public static LogicRepContextImpl getInstance() {
        // Fast path without the lock once the instance exists.
        if (instance != null) {
            return instance;
        }

        try {
            // An interrupt while waiting lands in the catch, and the caller gets null instead of
            // an instance.
            lock.lockInterruptibly();
            // Checked again because another thread may have created the instance while this one
            // waited for the lock.
            if (instance != null) {
                return instance;
            }

            instance = new LogicRepContextImpl();
            return instance;
        } catch (InterruptedException e) {
            return null;
        } finally {
            // lockInterruptibly may throw before the lock is taken, so unlock only when this
            // thread holds it.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * init the metaDataInfoImpl
     */
    public void init() {
        // Each call replaces both objects. The metadata is initialized for the source data source
        // name from RepOptions.
        metaDataInfoImpl = new MetaDataInfoImpl();

        metaDataInfoImpl.init(RepOptions.getSrcDSName());

        configInfoImpl = new ConfigInfoImpl();
    }

    /**
     * Get MetaDataInfoImpl
     *
     * @return MetaDataInfoImpl
     */
    public MetadataInfo getMetadataInfo() {
        return metaDataInfoImpl;
    }

    /**
     * Get ConfigInfoImpl
     *
     * @return ConfigInfoImpl
     */
    public ConfigInfo getConfigInfo() {
        return configInfoImpl;
    }

    /**
     * decrypt password
     *
     * @param password encrypt password
     * @return plain text
     */
    public String decryptPassword(String password)
            throws Exception {
        // decrypt password
        return Aes256Algorithm.getInstance().decryptPassword(password);
    }

    /**
     * check keystores / truststores.
     *
     * @param pathStr Path of keystores / truststores
     * @param pwd Password of keystores / truststores
     * @param keyType type of the keystore
     * @param isKey keyStore or not
     *
     * @throws Exception when KeyStore could not be loaded or its file permission is incorrect
     */
    public void checkCert(String pathStr, String pwd, String keyType, boolean isKey)
            throws Exception {
        // The store is loaded first, so a wrong password or format fails before permissions and
        // expiry are looked at. The permission check uses the raw path, not the URL form.
        KeyStore keystore = getKeyStore(checkPath(pathStr), keyType, pwd);
        checkFilePermissions(pathStr);
        checkCertExpired(keystore, isKey);
    }

    private void checkCertExpired(KeyStore cert, boolean isKey) {
        try {
            // Every alias is visited and entries whose certificate is not X.509 are skipped. Any
            // exception, including one from an alias without a certificate, is caught and only
            // logged, so expiry problems never make checkCert fail.
            Enumeration<String> aliases = cert.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if ("X.509".equals(cert.getCertificate(alias).getType())) {
                    X509Certificate x509Certificate = (X509Certificate) cert.getCertificate(alias);
                    Date expiredDate = x509Certificate.getNotAfter();
                    checkSendAlarm(expiredDate, isKey);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Check cert expired failed.", e);
        }
    }

    private void checkFilePermissions(String pathStr)
            throws LogicrepExceptionImpl {
        try {
            // The canonical path resolves relative parts, so the attributes read are those of the
            // resolved file.
            File file = new File(pathStr);
            String canonicalPath = file.getCanonicalPath();
            PosixFileAttributeView posixView =
                    Files.getFileAttributeView(Paths.get(canonicalPath), PosixFileAttributeView.class);
            // Without a POSIX attribute view the check is skipped with a warning rather than
            // failed.
            if (posixView == null) {
                LOGGER.warn("Not supported POSIX attribute view.");
                return;
            }
            PosixFileAttributes attributes = posixView.readAttributes();
            Set<PosixFilePermission> permissions = attributes.permissions();
            String rwxFormPermissions = PosixFilePermissions.toString(permissions);
            // Only rw------- and r-------- (modes 0600 and 0400) pass. For example, mode 0640
            // gives rw-r----- and throws.
            if (!"rw-------".equalsIgnoreCase(rwxFormPermissions) && !"r--------".equalsIgnoreCase(rwxFormPermissions)) {
                LOGGER.warn("The certificate file permission is incorrect, please make sure the file permission is rw "
                        + "or r.");
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_CERTIFICATE_INVALID
                        + "The certificate file permission is incorrect, please make sure "
                        + "the file permission is rw or r.");
            }
        } catch (IOException e) {
            LOGGER.warn("Read file Attributes failed.");
            throw new LogicrepExceptionImpl("Read file Attributes failed.");
        }
    }

    private KeyStore getKeyStore(String location, String type, String password)
            throws LogicrepExceptionImpl {
        InputStream ksIs = null;
        KeyStore keyStore = null;
        try {
            // PKCS12 stores are read with the BC provider, which is registered first. Other types
            // use the default provider.
            if ("PKCS12".equals(type)) {
                addBouncyCastleProvider();
                keyStore = KeyStore.getInstance(type, "BC");
            } else {
                keyStore = KeyStore.getInstance(type);
            }

            URL ksUrl = new URL(location);
            // For file URLs the five-character "file:" prefix is stripped and the path
            // canonicalized before the URL is rebuilt. For example, file:/opt/ssl/../ks.p12
            // becomes file:/opt/ks.p12.
            if (ksUrl.getProtocol().equalsIgnoreCase("file")) {
                File file = new File(location.substring(5));
                String canonicalPath = file.getCanonicalPath();
                ksUrl = new URL("file:" + canonicalPath);
            }

            ksIs = ksUrl.openStream();
            // A null password loads the store with an empty char array.
            char[] ca = (password == null)
                    ? new char[0] : password.toCharArray();
            keyStore.load(ksIs, ca);
        } catch (NoSuchAlgorithmException nsae) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_CERTIFICATE_INVALID + "Unsupported keystore algorithm ["
                            + nsae.getMessage() + "]", nsae);
        } catch (KeyStoreException kse) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_CERTIFICATE_INVALID + "Could not create KeyStore instance ["
                            + kse.getMessage() + "]", kse);
        } catch (CertificateException ce) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_CERTIFICATE_INVALID + "Could not load client or trust " + type
                            + " keystore from " + location, ce);
        } catch (MalformedURLException mue) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_CERTIFICATE_INVALID + location
                    + " does not appear to be a valid URL", mue);
        } catch (IOException ioe) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_CERTIFICATE_INVALID + "Cannot open " + location + " [" + ioe.getMessage()
                            + "]", ioe);
        } catch (NoSuchProviderException e) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_CERTIFICATE_INVALID
                    + "getKeyStore no such provider error: detail = " + e.getMessage());
        } finally {
            // Closes the stream on success and on every failure path.
            CloseResourceUtil.closeStream(ksIs);
        }

        return keyStore;
    }

    private static void addBouncyCastleProvider() {
        // Double-checked creation: the outer test avoids the lock once the provider exists, and
        // the inner test keeps two threads from both creating one.
        if (bouncyCastleProvider == null) {
            synchronized (PROVIDER_LOCK) {
                if (bouncyCastleProvider == null) {
                    bouncyCastleProvider = new BouncyCastleProvider();
                }
            }
        }

        // Registers the provider only when none named BC is present, so repeated calls do not add
        // it twice and an already registered BC provider is used instead.
        Provider provider = Security.getProvider("BC");

        if (provider == null) {
            Security.addProvider(bouncyCastleProvider);
        }
    }

    /**
     * A string that parses as a URL is kept. Otherwise it is treated as a file path, so
     * /opt/ks.jks becomes file:/opt/ks.jks.
     */
    private String checkPath(String pathStr) {
        String res = pathStr;
        try {
            new URL(res);
        } catch (MalformedURLException mue) {
            res = "file:" + res;
        }
        return res;
    }

    private void checkSendAlarm(Date expiredDate, boolean isKey) {
        LocalDate today = LocalDate.now();
        // The expiry date becomes a LocalDate through a Calendar in the default time zone.
        // Calendar.MONTH counts from 0, hence the +1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expiredDate);
        LocalDate oldDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));

        // daysDiff is negative once the certificate has expired. With a threshold of 30, a
        // certificate ending in 10 days gives 10 < 30 and raises the alarm, and so does one that
        // ended 5 days ago (-5).
        long daysDiff = ChronoUnit.DAYS.between(today, oldDate);
        if (daysDiff < ConfigManager.getSslExpireThreshold()) {
            AlarmSender.sendAlarm("1020021011", "SSL CERTIFICATE EXPIRED");
            // The alarm is the same for both kinds; isKey only chooses the log message.
            if (isKey) {
                LOGGER.warn(
                        "SSL keystore cert is about to expire, please regenerate a new certificate in " + "time and use "
                                + "the new certificate");
            } else {
                LOGGER.warn(
                        "SSL truststore cert is about to expire, please regenerate a new certificate in " + "time and"
                                + " use " + "the new certificate");
            }
        }
    }
}
