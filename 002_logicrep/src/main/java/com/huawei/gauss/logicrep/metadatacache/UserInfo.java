package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.om.StringUtil;
import com.huawei.gauss.logicrep.om.XmlParseUtils;

import org.w3c.dom.Element;

/**
 * A source database user: a filtered user of the replication config, resolved to its id.
 */
public class UserInfo {
    private int userId;
    private String userName;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Reads {@code <userInfo name="..."/>}; the name goes through StringUtil.normalizeName.
     */
    public static UserInfo parse(Element element) {
        UserInfo userInfo = new UserInfo();
        // Only the name comes from the XML. userId stays 0 until setUserId is called. The stored
        // name is the normalized one, so later comparisons see that form and not the raw
        // attribute.
        userInfo.setUserName(StringUtil.normalizeName(XmlParseUtils.getAttribute("name", element)));
        return userInfo;
    }
}
