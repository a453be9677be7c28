/*
 * Reads a named attribute from a DOM element and trims it. A null element gives null; DOM returns
 * an empty string for an absent attribute.
 */
package com.huawei.gauss.logicrep.om;

import org.w3c.dom.Element;

public class XmlParseUtils {
    public static String getAttribute(String name, Element element) {
        if (null == element) {
            return null;
        }

        String attrVal = element.getAttribute(name);
        if (null != attrVal) {
            return attrVal.trim();
        }

        return null;
    }

}
