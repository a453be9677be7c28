/*
 * Gives a plugin its metadata and configuration views, plus password decryption and a certificate
 * check, either of which may throw.
 */
package com.huawei.gauss.logicrep.sdk;

public interface LogicRepContext {
    MetadataInfo getMetadataInfo();
    
    ConfigInfo getConfigInfo();
    
    String decryptPassword(String encryptedPassword) throws Exception;
    
    void checkCert(String certPath, String keyPath, String pwdPath, boolean isSrcDs) throws Exception;
}
