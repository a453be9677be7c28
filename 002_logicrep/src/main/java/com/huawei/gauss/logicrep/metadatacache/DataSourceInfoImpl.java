package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.sdk.DataSourceInfo;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.util.Locale;
import java.util.Properties;

/**
 * One section of datasource.properties: the data source name and its raw key/value pairs
 * (passwords stay encrypted). The name is upper-cased, as the repconf names are.
 */
public class DataSourceInfoImpl implements DataSourceInfo {
    private final String dsName;
    private final Properties props;

    /**
     * Keys and values are trimmed once here: getString runs on hot paths.
     */
    public DataSourceInfoImpl(String dsName, Properties props) {
        // For example, " dsdb " becomes "DSDB". Locale.ENGLISH keeps the case mapping the same
        // under any default locale.
        this.dsName = dsName.trim().toUpperCase(Locale.ENGLISH);
        // A copy of its own, so later changes to the caller's Properties do not show here.
        this.props = new Properties();
        // Keys that trim to the same name keep only one value.
        for (String name : props.stringPropertyNames()) {
            this.props.setProperty(name.trim(), props.getProperty(name).trim());
        }
    }

    @Override
    public String getDsName() {
        return dsName;
    }

    /**
     * An absent key gives null.
     */
    @Override
    public String getString(String key) {
        return props.getProperty(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public int getInt(String key) {
        String value = getString(key);
        if (value == null) {
            throw new IllegalArgumentException(LogicRepErrorCode.ERR_READ_DATASOURCE_PROPERTIES_EXCEPTION
                + key + " is missing in section " + dsName);
        }
        // Whitespace is already trimmed. A value that is not an integer throws
        // NumberFormatException.
        return Integer.parseInt(value);
    }
}
