/*
 * Decrypts Base64-encoded passwords with native AES routines that it loads from a
 * platform-specific shared library. init must run first: it loads the library, then reads
 * local.key from key2.properties into salt and factory.key from key1.properties into factorKey.
 * decryptPassword builds a 32-byte key from salt. An 88-character salt is itself decrypted with a
 * key derived from factorKey. A 24-character salt is decoded and appended to a built-in 16-byte
 * half. The salt and factorKey fields are shared state on the instance that getInstance hands out,
 * and the setters can replace them.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Aes256Algorithm {
    private static final Logger LOGGER = LoggerFactory.getLogger(Aes256Algorithm.class);

    private static final String EMPTY = "";

    /**
     * Required decoded length, in bytes, of factorKey in getInitKey.
     */
    private static final int AESBLOCKSIZE = 16;

    /**
     * Used twice: as the smallest accepted decoded ciphertext length in decryptPassword, and as
     * the byte count of each half of the 32-byte key built in getSaltBytes.
     */
    private static final int KDF2SALTSIZE = 16;

    private static final int CM_MAX_PASSWORD_LEN = 64;

    /**
     * Character length of a 24-char Base64 string, used for both factorKey and the short salt
     * form; 24 characters ending in "==" decode to 16 bytes.
     */
    private static final int KEYLENGTH = 24;

    /**
     * Salt length, in characters, that marks the encrypted form; 88 Base64 characters ending in
     * "==" decode to 64 bytes.
     */
    private static final int ENCRYPTEDKEYLENGTH = 88;

    /**
     * Every key handed to decrypt must be exactly this many bytes (256 bits); getPlainSalt and
     * getInitKey reject any other length.
     */
    private static final int AES256KEYSIZE = 32;

    private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

    /**
     * Created on the first getInstance call and returned to every later caller, so salt and
     * factorKey are shared through it.
     */
    private static Aes256Algorithm instance = null;

    /**
     * Holds local.key from key2.properties or the value given to setSalt; its length, 88 or 24,
     * picks the key path in getSaltBytes.
     */
    private String salt;

    /**
     * Holds factory.key from key1.properties; it is read only when salt has the 88-character form.
     */
    private String factorKey;

    /**
     * Implemented in libaesalgorithm; calling any native method before loadLibrary has run throws
     * UnsatisfiedLinkError. Callers treat a null result as a failed decryption.
     */
    public native byte[] decrypt(byte[] cipherText, long cipherLen, byte[] key, long keyLen);

    public native byte[] encrypt(byte[] plainText, long plainLen, byte[] key, long keyLen);

    /**
     * getInitKey passes the 16 decoded factorKey bytes with the 16-byte vector and expects a
     * 32-byte key back.
     */
    public native byte[] deriveKey(byte[] input, long inputLen, byte[] key, long keyLen);

    public static Aes256Algorithm getInstance() {
        if (instance == null) {
            instance = new Aes256Algorithm();
        }
        return instance;
    }

    /**
     * Each step throws on failure, so a library that cannot be loaded stops init before either key
     * file is read.
     */
    public void init() throws Exception {
        // load native interfaces
        loadLibrary();
        initLocalKey();
        initFactoryKey();

    }

    /**
     * Reads <conf>/sec/key1.properties. The blank-value exception is thrown inside the try, so the
     * generic catch wraps it as the cause of an ERR_READ_KEY_PROPERTIES_EXCEPTION.
     */
    public void initFactoryKey() throws Exception {
        BufferedReader bufferedReader = null;
        try {
            Properties properties = new Properties();
            String filePath = RepOptions.getConfPath() + File.separator + "sec" + File.separator
                    + "key1.properties";
            bufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(filePath), "UTF-8"));

            properties.load(bufferedReader);
            factorKey = properties.getProperty("factory.key");

            if (StringUtil.isBlank(factorKey)) {
                throw new LogicrepExceptionImpl(
                        LogicRepErrorCode.ERR_FACTOR_KEY_INVALID + "factory key is blank.");
            }

        } catch (FileNotFoundException e) {
            // A missing file is logged and reported as a path error; this catch has to come before
            // catch(Exception) because FileNotFoundException is a subclass of it.
            LOGGER.error("{} Invalid key1 file.", LogicRepErrorCode.ERR_KEYCONF_PATH_INVALID);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_KEYCONF_PATH_INVALID + "Invalid key1 file.");
        } catch (Exception e) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_READ_KEY_PROPERTIES_EXCEPTION + "get key1.properties file failed or paramers is illegal.",
                    e);
        } finally {
            // Runs on success and on every failure path, so the reader is closed whichever
            // exception is raised.
            CloseResourceUtil.closeStream(bufferedReader);
        }
    }

    /**
     * Same steps as initFactoryKey, applied to <conf>/sec/key2.properties and local.key, storing
     * the result in salt.
     */
    public void initLocalKey() throws Exception {

        BufferedReader bufferedReader = null;
        try {
            Properties properties = new Properties();
            String filePath = RepOptions.getConfPath() + File.separator + "sec" + File.separator
                    + "key2.properties";
            bufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            properties.load(bufferedReader);

            salt = properties.getProperty("local.key");
            if (StringUtil.isBlank(salt)) {
                throw new LogicrepExceptionImpl(
                        LogicRepErrorCode.ERR_LOCALKEY_INVALID + "Local key is blank.");
            }

        } catch (FileNotFoundException e) {
            LOGGER.error("{} Invalid key2 file.", LogicRepErrorCode.ERR_KEYCONF_PATH_INVALID);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_KEYCONF_PATH_INVALID + "Invalid key2 file.");
        } catch (Exception e) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_READ_KEY_PROPERTIES_EXCEPTION + "get key2.properties file failed or paramers is illegal.",
                    e);
        } finally {
            CloseResourceUtil.closeStream(bufferedReader);
        }
    }

    /**
     * Copies only the plain files directly inside oldPath; subdirectories are not copied, and a
     * missing oldPath copies nothing. mkdir creates a single level, so the parent of newPath must
     * already exist.
     */
    public void copyDir(String oldPath, String newPath) throws IOException {
        File file = new File(oldPath);
        String[] filePath = file.list();
        // The target directory is created before the source is checked, so it is made even when
        // oldPath is missing.
        if (!(new File(newPath).exists())) {
            new File(newPath).mkdir();
        }
        // File.list returns null when oldPath is not a directory or cannot be read.
        if (filePath == null) {
            return;
        }
        for (String path : filePath) {
            if (new File(oldPath + File.separator + path).isFile()) {
                copyFile(oldPath + File.separator + path, newPath + File.separator + path);
            }
        }
    }

    /**
     * An existing target is left untouched and never overwritten, so files copied earlier are kept
     * as they are.
     */
    public void copyFile(String oldPath, String newPath) throws IOException {
        File fileNewPath = new File(newPath);
        if (fileNewPath.exists()) {
            return;
        }
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(oldPath);
            inputChannel = fileInputStream.getChannel();
            fileOutputStream = new FileOutputStream(newPath);
            outputChannel = fileOutputStream.getChannel();
            // Copies from position 0 for as many bytes as the source reports at this moment.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            CloseResourceUtil.closeStream(inputChannel);
            CloseResourceUtil.closeStream(outputChannel);
            CloseResourceUtil.closeStream(fileOutputStream);
            CloseResourceUtil.closeStream(fileInputStream);
        }
    }
    /**
     * On Windows, copies the DLL folder for the JVM's architecture into lib/<Win32|Win64> under
     * the jar path and loads libaesalgorithm.dll from there. Elsewhere it loads
     * lib/libaesalgorithm.so directly. System.load needs an absolute path, so getJarPath must
     * return one.
     */
    private void loadLibrary() throws Exception {
        String libfile = "";
        String pathPrefix = RepOptions.getJarPath() + File.separator + "lib" + File.separator;

        // load the interface named libaesalgorithm
        String currentPath = RepOptions.getJarPath();
        String osType = System.getProperty("os.name");
        if (!StringUtil.isBlank(osType) && osType.startsWith("Win")) {
            String winType = "Win32";
            String osArch = System.getProperty("os.arch");
            // Only "amd64" selects Win64; any other architecture, such as "x86", keeps Win32.
            if (osArch.equalsIgnoreCase("amd64")) {
                winType = "Win64";
            }

            File libDir = new File(pathPrefix);
            // lib is created here because copyDir's mkdir makes just one level and needs lib to
            // exist before lib/Win64 can be made.
            if (!libDir.exists()) {
                libDir.mkdir();
            }
            copyDir(currentPath + "/../../../../../../platform/selfbin/" + winType, pathPrefix + winType);
            libfile = (new StringBuilder(pathPrefix)).append(winType).append("/libaesalgorithm.dll").toString();
        } else {
            libfile = (new StringBuilder(pathPrefix)).append("libaesalgorithm.so").toString();
        }
        // A missing or incompatible library throws UnsatisfiedLinkError, which is an Error rather
        // than an Exception.
        System.load(libfile);
    }

    /**
     * Bypasses key2.properties; the next decryptPassword call uses this value.
     */
    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setFactorKey(String factorKey) {
        this.factorKey = factorKey;
    }

    public boolean arrayIsEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Null or empty input returns "" instead of building a String.
     */
    public String newUTF8String(byte[] bytes) {
        if (arrayIsEmpty(bytes)) {
            return EMPTY;
        }

        return new String(bytes, UTF_8_CHARSET);
    }

    /**
     * Blank input returns "" before any key is checked. Otherwise it Base64-decodes the text,
     * checks its length, and decrypts it with the key from getSaltBytes. A null result from the
     * native call also yields "".
     */
    public String decryptPassword(String encryptedText) throws Exception {
        if (StringUtil.isBlank(encryptedText)) {
            return EMPTY;
        }
        if (StringUtil.isBlank(salt)) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_LOCALKEY_INVALID + "the salt is blank.");
        }

        byte[] saltBytes = getSaltBytes();

        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which
        // propagates to the caller.
        byte[] encryptedTextBytes = Base64.getDecoder().decode(encryptedText.getBytes(Charset.forName("UTF-8")));

        // Decoded length must be between 16 and 100 bytes inclusive. For example, 24 Base64
        // characters ending in "==" give 16 bytes and pass, while 140 characters give about 104
        // bytes and are rejected.
        int uBuffLen = 100;
        boolean isOutofRange = uBuffLen < encryptedTextBytes.length
                || encryptedTextBytes.length < KDF2SALTSIZE;
        if (isOutofRange) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DB_USER_PASSWORD_DECRYPT_FAILED
                    + "encryptedText's length " + encryptedTextBytes.length + " is out of range.");
        }

        byte[] re = decrypt(encryptedTextBytes, encryptedTextBytes.length, saltBytes, saltBytes.length);
        if (re == null) {
            return EMPTY;
        }
        return newUTF8String(re);
    }

    private byte[] getSaltBytes() throws Exception {
        // 88-character salt: the 32-byte key is salt decrypted with a key derived from factorKey.
        if (salt.length() == ENCRYPTEDKEYLENGTH) {
            if (StringUtil.isEmpty(factorKey)) {
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_FACTOR_KEY_INVALID + "factor_key is empty.");
            }
            byte[] plainSalt = getPlainSalt();
            return plainSalt;
        } else if (salt.length() == KEYLENGTH) {
            byte[] keyarr = new byte[AES256KEYSIZE];
            byte[] firstHalf = getKey();
            byte[] secondHalf = Base64.getDecoder().decode(salt.getBytes(Charset.forName("UTF-8")));

            System.arraycopy(firstHalf, 0, keyarr, 0, KDF2SALTSIZE);
            // A salt that decodes to more than 16 bytes, such as 24 characters with a single "="
            // giving 17, makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(secondHalf, 0, keyarr, KDF2SALTSIZE, secondHalf.length);
            return keyarr;
        }

        // Any salt length other than 88 or 24 is rejected.
        throw new LogicrepExceptionImpl(
                LogicRepErrorCode.ERR_LOCALKEY_INVALID + "local_key length " + salt.length() + " is invalid.");

    }

    /**
     * Decodes salt and decrypts it with the 32-byte key from getInitKey. The plaintext must be
     * exactly 32 bytes, or a local-key error is thrown.
     */
    private byte[] getPlainSalt() throws Exception {
        byte[] initKeyBytes = getInitKey();

        byte[] saltBytes = Base64.getDecoder().decode(salt.getBytes(Charset.forName("UTF-8")));

        byte[] plainSaltBytes = decrypt(saltBytes, saltBytes.length, initKeyBytes, initKeyBytes.length);
        if (plainSaltBytes == null) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_LOCALKEY_INVALID + "decrypt local_key failed.");
        }
        if (plainSaltBytes.length != AES256KEYSIZE) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_LOCALKEY_INVALID + "decrypt local_key failed. plainSaltBytes's length is "
                            + plainSaltBytes.length);
        }

        return plainSaltBytes;
    }

    /**
     * factorKey must be 24 characters and decode to exactly 16 bytes; for example, one "=" of
     * padding gives 17 bytes and is rejected. Those 16 bytes and getInitVector go through the
     * native deriveKey, which must return 32 bytes.
     */
    private byte[] getInitKey() throws Exception {
        if (factorKey.length() != KEYLENGTH) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_FACTOR_KEY_INVALID + "factor_key length "
                    + factorKey.length() + " is invalid.");
        }

        byte[] initVector = getInitVector();

        byte[] factorBytes = Base64.getDecoder().decode(factorKey.getBytes(Charset.forName("UTF-8")));
        if (factorBytes.length != AESBLOCKSIZE) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_FACTOR_KEY_INVALID
                    + "pPlain get from factor_key is invalid, pPlain.length is " + factorBytes.length);
        }
        byte[] initKeyBytes = deriveKey(factorBytes, factorBytes.length, initVector, initVector.length);
        if (initKeyBytes == null) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_FACTOR_KEY_INVALID + "getInitKey from  factor_key failed.");
        }

        if (initKeyBytes.length != AES256KEYSIZE) {
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_FACTOR_KEY_INVALID + "getInitKey from  factor_key failed. initKeyBytes's length is "
                            + initKeyBytes.length);
        }

        return initKeyBytes;
    }

    /**
     * Returns a new 16-byte array on each call, built by a fixed chain of in-place byte
     * operations. Later steps read entries that earlier steps wrote, so the statements must keep
     * their order. getSaltBytes uses all 16 bytes as the first half of the key.
     */
    private byte[] getKey() {
        byte[] initVector = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        initVector[0] ^= initVector[15];
        initVector[1] = (byte) (initVector[9] | initVector[11]);
        initVector[2] <<= initVector[7];
        initVector[3] = (byte) (initVector[9] ^ initVector[13]);
        initVector[4] = (byte) (initVector[15] | initVector[3]);
        initVector[5] = (byte) (initVector[6] << initVector[2]);
        initVector[6] = (byte) (initVector[14] << initVector[6]);
        initVector[7] = (byte) (initVector[14] | initVector[4]);
        initVector[8] = (byte) (initVector[3] + initVector[15]);
        initVector[9] = (byte) (initVector[7] ^ initVector[1]);
        initVector[10] = (byte) (initVector[11] & initVector[12]);
        initVector[11] = (byte) (initVector[15] + initVector[7]);
        initVector[12] = (byte) (initVector[2] - initVector[6]);
        initVector[13] = (byte) (initVector[3] + initVector[7]);
        initVector[14] = (byte) (initVector[10] + initVector[5]);
        initVector[15] = (byte) (initVector[5] & initVector[2]);

        return initVector;
    }

    /**
     * Built the same way as getKey, with its own chain of steps; the 16 bytes it returns are the
     * second input to deriveKey in getInitKey.
     */
    private static byte[] getInitVector() {
        byte[] initVector = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        initVector[0] = (byte) (initVector[15] | initVector[11]);
        initVector[1] = (byte) (initVector[11] - initVector[13]);
        initVector[2] = (byte) (initVector[14] | initVector[13]);
        initVector[3] = (byte) (initVector[15] | initVector[10]);
        initVector[4] = (byte) (initVector[14] & initVector[5]);
        initVector[5] = (byte) (initVector[4] + initVector[14]);
        initVector[6] = (byte) (initVector[9] - initVector[11]);
        initVector[7] = (byte) (initVector[15] - initVector[10]);
        initVector[8] = (byte) (initVector[15] | initVector[0]);
        initVector[9] = (byte) (initVector[4] & initVector[13]);
        initVector[10] = (byte) (initVector[13] | initVector[12]);
        initVector[11] = (byte) (initVector[5] + initVector[2]);
        initVector[12] = (byte) (initVector[10] | initVector[13]);
        initVector[13] = (byte) (initVector[7] & initVector[4]);
        initVector[14] = (byte) (initVector[8] | initVector[0]);
        initVector[15] = (byte) (initVector[4] | initVector[13]);

        return initVector;
    }

}
