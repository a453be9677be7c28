package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.om.XmlParseUtils;

import org.w3c.dom.Element;

/**
 * The replication name of a config file, {@code <repNameInfo name="..."/>}.
 */
public class DstMapRepName {
    private String name;

    public String getName() {
        // Kept exactly as read from the attribute; unlike UserInfo.parse, the name is not passed
        // through StringUtil.normalizeName.
        return name;
    }

    public static DstMapRepName parse(Element element) {
        DstMapRepName repName = new DstMapRepName();
        repName.name = XmlParseUtils.getAttribute("name", element);
        return repName;
    }
}
