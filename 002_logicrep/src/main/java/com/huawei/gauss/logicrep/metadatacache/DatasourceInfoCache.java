/*
 * Process-wide singleton with the data sources of datasource.properties in RepOptions.getConfPath,
 * one per section, and the source and destination set later through the setters. init builds a new
 * list and swaps it in only after every section has passed, so a failing section leaves the
 * previous list in place. The source and destination fields are volatile, so a value set by one
 * thread is visible to readers in others.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.om.PropertyParse;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding every data source of <conf>/datasource.properties, one per section, and the
 * source and destination chosen by the replication config.
 */
public class DatasourceInfoCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceInfoCache.class);
    private static final DatasourceInfoCache INSTANCE = new DatasourceInfoCache();

    /**
     * Empty until init succeeds.
     */
    private List<DataSourceInfoImpl> dataSourceInfoList = new ArrayList<DataSourceInfoImpl>();
    private volatile DataSourceInfoImpl srcDatasourceInfo;
    private volatile DataSourceInfoImpl dstDatasourceInfo;

    private DatasourceInfoCache() {
    }

    public static DatasourceInfoCache getInstance() {
        return INSTANCE;
    }

    /**
     * Reads datasource.properties; every section must name its ds.type.
     */
    public void init() throws Exception {
        PropertyParse parse = new PropertyParse(RepOptions.getConfPath() + File.separator + "datasource.properties");
        List<DataSourceInfoImpl> list = new ArrayList<DataSourceInfoImpl>();
        for (Map.Entry<String, Properties> section : parse.getSections().entrySet()) {
            // The section name becomes the dsName, trimmed and upper-cased by DataSourceInfoImpl.
            DataSourceInfoImpl dsInfo = new DataSourceInfoImpl(section.getKey(), section.getValue());
            // Only a missing key fails here: a present but empty ds.type gives "" and passes.
            if (dsInfo.getString("ds.type") == null) {
                LOGGER.error("{} ds.type is missing in section {} of datasource.properties.",
                        LogicRepErrorCode.ERR_DSTYPE_MISSED, section.getKey());
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DSTYPE_MISSED + "ds.type is missing in section "
                        + section.getKey() + " of datasource.properties.");
            }
            list.add(dsInfo);
        }
        // A single assignment replaces the whole list.
        dataSourceInfoList = list;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<DataSourceInfoImpl> getDataSourceInfoList() {
        return dataSourceInfoList;
    }

    public DataSourceInfoImpl getSrcDatasourceInfo() {
        return srcDatasourceInfo;
    }

    public void setSrcDatasourceInfo(DataSourceInfoImpl srcDatasourceInfo) {
        this.srcDatasourceInfo = srcDatasourceInfo;
    }

    public DataSourceInfoImpl getDstDatasourceInfo() {
        return dstDatasourceInfo;
    }

    public void setDstDatasourceInfo(DataSourceInfoImpl dstDatasourceInfo) {
        this.dstDatasourceInfo = dstDatasourceInfo;
    }
}
