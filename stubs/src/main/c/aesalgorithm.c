/*
 * Stand-in for the native password library libaesalgorithm that 002_logicrep's om/Aes256Algorithm
 * loads from <jar folder>/lib: real AES-256 and PBKDF2 with OpenSSL's libcrypto.
 *
 * encrypt(plain, plainLen, key, keyLen) returns IV || AES-256-CBC(plain, PKCS#7 padding), where IV
 *   is 16 random bytes and the AES key is PBKDF2-HMAC-SHA256(password = key, salt = IV,
 *   10000 iterations, 32 bytes). A 32-byte plaintext gives 64 bytes, 88 Base64 characters.
 * decrypt(cipher, cipherLen, key, keyLen) undoes it; null when the input is shorter than 32 bytes or
 *   the padding is wrong (as it mostly is with a wrong key).
 * deriveKey(input, inputLen, key, keyLen) returns PBKDF2-HMAC-SHA256(password = input, salt = key,
 *   10000 iterations, 32 bytes).
 * Every method returns null when a length is negative or beyond its array.
 * The same with the openssl tool, keys and IV in hex:
 *   openssl kdf -keylen 32 -kdfopt digest:SHA256 -kdfopt hexpass:KEY -kdfopt hexsalt:IV
 *       -kdfopt iter:10000 PBKDF2   (prints the AES key with ':' between bytes)
 *   openssl enc -aes-256-cbc -K AESKEY -iv IV   (the ciphertext, after the IV)
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/crypto.h>
#include <openssl/rand.h>

#define ITERATIONS 10000
#define KEY_LEN 32
#define IV_LEN 16

static int fits(JNIEnv *env, jbyteArray array, jlong len)
{
    return array != NULL && len >= 0 && len <= (*env)->GetArrayLength(env, array);
}

static jbyteArray newArray(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)buf);
    }
    return result;
}

static jbyteArray aesCrypt(JNIEnv *env, jbyteArray in, jlong inLen, jbyteArray key, jlong keyLen, int enc)
{
    jbyteArray result = NULL;
    if (!fits(env, in, inLen) || !fits(env, key, keyLen) || (!enc && inLen < 2 * IV_LEN)) {
        return NULL;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *pass = (*env)->GetByteArrayElements(env, key, NULL);
    unsigned char *out = malloc(inLen + 2 * IV_LEN);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char aesKey[KEY_LEN];
    /* encrypt: out = IV || ciphertext; decrypt: the IV is the input's first 16 bytes */
    const unsigned char *iv = enc ? out : (const unsigned char *)data;
    const unsigned char *src = enc ? (const unsigned char *)data : (const unsigned char *)data + IV_LEN;
    int off = enc ? IV_LEN : 0;
    int len = 0;
    int fin = 0;
    if (out != NULL && ctx != NULL && (!enc || RAND_bytes(out, IV_LEN) == 1)
        && PKCS5_PBKDF2_HMAC((const char *)pass, (int)keyLen, iv, IV_LEN, ITERATIONS, EVP_sha256(), KEY_LEN,
            aesKey) == 1
        && EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, aesKey, iv, enc) == 1
        && EVP_CipherUpdate(ctx, out + off, &len, src, (int)(enc ? inLen : inLen - IV_LEN)) == 1
        && EVP_CipherFinal_ex(ctx, out + off + len, &fin) == 1) {
        result = newArray(env, out, off + len + fin);
    }
    OPENSSL_cleanse(aesKey, KEY_LEN);
    if (out != NULL) {
        OPENSSL_cleanse(out, inLen + 2 * IV_LEN);
        free(out);
    }
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, pass, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_huawei_gauss_logicrep_om_Aes256Algorithm_decrypt(JNIEnv *env, jobject self,
    jbyteArray cipherText, jlong cipherLen, jbyteArray key, jlong keyLen)
{
    return aesCrypt(env, cipherText, cipherLen, key, keyLen, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_huawei_gauss_logicrep_om_Aes256Algorithm_encrypt(JNIEnv *env, jobject self,
    jbyteArray plainText, jlong plainLen, jbyteArray key, jlong keyLen)
{
    return aesCrypt(env, plainText, plainLen, key, keyLen, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_huawei_gauss_logicrep_om_Aes256Algorithm_deriveKey(JNIEnv *env, jobject self,
    jbyteArray input, jlong inputLen, jbyteArray key, jlong keyLen)
{
    jbyteArray result = NULL;
    unsigned char derived[KEY_LEN];
    if (!fits(env, input, inputLen) || !fits(env, key, keyLen)) {
        return NULL;
    }
    jbyte *pass = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *salt = (*env)->GetByteArrayElements(env, key, NULL);
    if (PKCS5_PBKDF2_HMAC((const char *)pass, (int)inputLen, (const unsigned char *)salt, (int)keyLen, ITERATIONS,
        EVP_sha256(), KEY_LEN, derived) == 1) {
        result = newArray(env, derived, KEY_LEN);
    }
    OPENSSL_cleanse(derived, KEY_LEN);
    (*env)->ReleaseByteArrayElements(env, input, pass, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, salt, JNI_ABORT);
    return result;
}
