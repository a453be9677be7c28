package com.huawei.gauss.logicrep.om;

import java.util.Locale;

/**
 * STRING工具类，包含一些String.* 函数的封装
 * 
 */
public class StringUtil
{
    /**
     * 功能描述: 判断该String对象是否为空白串<br>
     * 
     * @param strParam 待判断的字符串
     * @return 为null、空串或仅含空白字符时返回true
     */
    public static boolean isBlank(final String strParam)
    {
        // Null and "" return early so trim is never called on null.
        if ((strParam == null) || (strParam.length() == 0))
        {
            return true;
        }

        String str = strParam.trim();
        if (str.length() == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * 功能描述: 判断String对象是否为空<br>
     * 
     * @param strParam 待判断的字符串
     * @return 为null或空串时返回true
     */
    public static boolean isEmpty(final String strParam)
    {
        return strParam == null || strParam.length() == 0;
    }

    /**
     * 判断元数据对象名是大写还是小写。<br>
     * 
     * @param key 待判断的对象名
     * @return 双引号包围时返回去掉引号的原名，否则返回大写形式
     */
    public static String normalizeName(String key)
    {
        // 双引号包围的对象名保持原大小写
        if (key.startsWith("\"") && key.endsWith("\""))
        {
            return key.substring(1, key.length() - 1);
        }

        return key.toUpperCase(Locale.ENGLISH);
    }
}
