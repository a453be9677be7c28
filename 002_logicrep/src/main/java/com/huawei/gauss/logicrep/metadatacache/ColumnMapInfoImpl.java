package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.om.StringUtil;
import com.huawei.gauss.logicrep.om.XmlParseUtils;
import com.huawei.gauss.logicrep.sdk.ColumnMapInfo;

import org.w3c.dom.Element;

/**
 * One {@code <column srcColumn= dstColumn= isKey=/>} of a table mapping; in the ignore lists only
 * srcColumn is given.
 */
public class ColumnMapInfoImpl implements ColumnMapInfo {
    private String srcColumn;
    private String dstColumn;
    private boolean isKey;

    @Override
    public String getSrcColumn() {
        return srcColumn;
    }

    @Override
    public String getDstColumn() {
        return dstColumn;
    }

    @Override
    public boolean isKey() {
        return isKey;
    }

    /**
     * Names go through StringUtil.normalizeName, as the table names do.
     */
    public static ColumnMapInfoImpl parse(Element element) {
        // Fields are set only here, and there are no setters, so a parsed mapping never changes.
        ColumnMapInfoImpl columnMapInfo = new ColumnMapInfoImpl();
        columnMapInfo.srcColumn = StringUtil.normalizeName(XmlParseUtils.getAttribute("srcColumn", element));
        columnMapInfo.dstColumn = StringUtil.normalizeName(XmlParseUtils.getAttribute("dstColumn", element));
        // Gives false for an absent attribute or any value other than "true", ignoring case.
        columnMapInfo.isKey = Boolean.parseBoolean(XmlParseUtils.getAttribute("isKey", element));
        return columnMapInfo;
    }
}
