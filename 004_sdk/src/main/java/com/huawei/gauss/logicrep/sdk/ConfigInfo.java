/*
 * Exposes replication settings: source and destination data source names and details, an init
 * time, a replay batch number and a config path, where either data source getter may throw.
 */
package com.huawei.gauss.logicrep.sdk;

public interface ConfigInfo {
    String getSrcDSName();
    
    String getDstDSName();
    
    long getDbInitTime();
    
    int getReplayBatchNum();
    
    DataSourceInfo getSrcDatasourceInfo() throws Exception;
    
    DataSourceInfo getDstDatasourceInfo() throws Exception;
    
    String getConfigPath();
}
