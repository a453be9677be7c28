/*
 * Holds the source and destination data source names of one datasourceInfo element. parse
 * upper-cases both names with Locale.ENGLISH, so the case-sensitive equals on parsed objects works
 * as a case-insensitive name match.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.om.XmlParseUtils;

import java.util.Locale;

import org.w3c.dom.Element;

public class RepDatasourceInfo {
    private String srcName;
    private String dstName;

    /**
     * Leaves both names null until they are set.
     */
    public RepDatasourceInfo() {}

    public String getSrcName() {
        return srcName;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName;
    }

    public String getDstName() {
        return dstName;
    }

    public void setDstName(String dsName) {
        this.dstName = dsName;
    }

    public static RepDatasourceInfo parse(Element element) {
        RepDatasourceInfo dsInfo = new RepDatasourceInfo();
        dsInfo.setSrcName(XmlParseUtils.getAttribute("srcName", element).toUpperCase(Locale.ENGLISH));
        dsInfo.setDstName(XmlParseUtils.getAttribute("dstName", element).toUpperCase(Locale.ENGLISH));
        return dsInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RepDatasourceInfo)) {
            return false;
        }
        RepDatasourceInfo otherRepDsInfo = (RepDatasourceInfo)obj;
        return srcName.equals(otherRepDsInfo.getSrcName()) && dstName.equals(otherRepDsInfo.getDstName());
    }

    /**
     * Uses the same two fields as equals, giving 31*(31 + srcName.hashCode()) +
     * dstName.hashCode(), so equal objects get the same hash.
     */
    @Override
    public int hashCode() {
        int basic = 31;
        int res = 1;
        res = basic * res + srcName.hashCode();
        res = basic * res + dstName.hashCode();
        return res;
    }
}
