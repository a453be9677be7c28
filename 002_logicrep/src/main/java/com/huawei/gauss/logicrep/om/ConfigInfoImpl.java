/*
 * Exposes the replication settings through the ConfigInfo interface without keeping any state.
 * Each getter delegates to RepOptions, ConfigManager or the DatasourceInfoCache singleton, so
 * every call reads the current value at that moment.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.sdk.ConfigInfo;

public class ConfigInfoImpl implements ConfigInfo {
    public String getSrcDSName() {
        return RepOptions.getSrcDSName();
    }

    public String getDstDSName() {
        return RepOptions.getDstDSName();
    }

    @Override
    public DataSourceInfoImpl getSrcDatasourceInfo() throws Exception {
        return DatasourceInfoCache.getInstance().getSrcDatasourceInfo();
    }

    @Override
    public DataSourceInfoImpl getDstDatasourceInfo() throws Exception {
        return DatasourceInfoCache.getInstance().getDstDatasourceInfo();
    }

    public long getDbInitTime() {
        return RepOptions.getDbInitTime();
    }

    public String getConfigPath() {
        return RepOptions.getConfPath();
    }

    public int getReplayBatchNum() {
        return ConfigManager.getReplayBatchNum();
    }

}
