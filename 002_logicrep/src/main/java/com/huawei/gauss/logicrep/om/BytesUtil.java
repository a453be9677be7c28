package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * bytes的工具类，用于各种数据类型和byte[]的转换。 <br>
 * 
 * </p>
 * 
 */
public abstract class BytesUtil {
    /**
     * UTF-8字符集。
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    
    
    /**
     * GBK 字符集。
     */
    public static final Charset GBK_CHARSET = Charset.forName("GBK");
    
    
    /**
     * 字节转字符的字符集。
     */
    private static Charset srcdbCharset = Charset.forName("UTF-8");
    
    /**
     * 十六进制字符
     */
    final static char[] HEX_ARRAY = { '0', '1', '2', '3', '4', '5', '6', '7', 
                                      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    /**
     * 每月天数。
     */
    final static int[][] DAYS_OF_MONTH = { { 31, 28, 31, 30, 31, 30, 31, 31,
                                             30, 31, 30, 31 },
                                           { 31, 29, 31, 30, 31, 30, 31, 31,
                                             30, 31, 30, 31 } };
    
    /**
     * 16字节能表示的字符数。
     */
    
    static final int LINE_CHAR_COUNT = 16;
    
    /**
     * 一个SHORT字节数。
     */
    static final int SHORT_BYTES = 2;
    
    /**
     * 一个INT字节数。
     */
    static final int INT_BYTES = 4;
    
    /**
     * 一个LONG字节数。
     */
    static final int LONG_BYTES = 8;
    
    /**
     * 一天对应的毫秒数。
     */
    static final double MILLISECS_IN_ONE_DAY = 86400000;
    
    /**
     * Days in one common year; the larger spans build on it as 4 years = 1461 days, 100 years =
     * 36524 (one fewer leap day), 400 years = 146097 (the leap day restored).
     */
    static final int DAYS_1 = 365;
    static final int DAYS_4 = (DAYS_1 * 4) + 1;
    static final int DAYS_100 = (DAYS_4 * 25) - 1;
    static final int DAYS_400 = (DAYS_100 * 4) + 1;
    
    static final BigDecimal BIGDECIMAL_ONE = new BigDecimal("1");
    static final BigDecimal BIGDECIMAL_ZERO = new BigDecimal("0");
    static final BigDecimal BIGDECIMAL_NEGATIVE_ONE = new BigDecimal("-1");
    
    static final byte INFINITY_TO_NEGATIVEONE = 0;
    static final byte NEGATIVEONE_TO_ZERO = 64;
    static final byte ZERO_TO_ONE = (byte)128;
    static final byte ONE_TO_INFINITY = (byte)192;
    
    static final int BIGDECIMAL_MAX_EFFECTIVE_NUM = 38;
    
    private static final int ITVL_MONTHS_PER_YEAR = 12;
    private static final long ITVL_UNITS_PER_DAY = 86400000000L;
    private static final long ITVL_UNITS_PER_HOUR = 3600000000L;
    private static final long ITVL_UNITS_PER_MINUTE = 60000000L;
    private static final long ITVL_UNITS_PER_SECOND = 1000000L;
    private static final long ITVL_NANOS_PER_MICROSEC = 1000L;
    
    
    /**
     * 
     * 获取字节转字符的字符集。<br>
     * 
     * 
     * @return 字节转字符的字符集
     */
    public static Charset getSrcdbCharset()
    {
        // Shared by every decoding method in this class, so a change through setSrcdbCharset
        // affects all callers at once.
        return srcdbCharset;
    }
    
    /**
     * 
     * 设置字节转字符的字符集。<br>
     * 
     * 
     * @param charset 字符集
     */
    public static void setSrcdbCharset(Charset charset)
    {
        // Replaces the charset for all later toString and toStringForName calls in the process.
        BytesUtil.srcdbCharset = charset;
    }
    
    /**
     * 
     * 十进制的未知串转为BigDecimal。<br>
     * 
     * 
     * @param bytes 十进制的未知串值
     * @param isBigEndianess 字节顺序
     * @return 表示十进制的未知串值的字符串表示形式
     * @throws LogicrepExceptionImpl 转换为BigDecimal失败。
     */
    public static String toDecimal(byte[] bytes, boolean isBigEndianess)
        throws LogicrepExceptionImpl
    {
        // The whole array is handed over as the value's length, so the caller must pass exactly
        // the bytes of one value.
        return new DecimalUtil.Decimal(bytes, bytes.length, isBigEndianess).toString();
    }
    
    /**
     * 
     * 十进制的未知串转为BigDecimal。<br>
     * 
     * 
     * @param bytes 十进制的未知串值
     * @param isBigEndianess 字节顺序
     * @return 表示十进制的未知串值的字符串表示形式
     * @throws LogicrepExceptionImpl 转换为BigDecimal失败。
     */
    public static String toNumber2(byte[] bytes, boolean isBigEndianess)
        throws LogicrepExceptionImpl
    {
        // As with toDecimal, the full array length is taken as the encoded length.
        return new Number2Util.Number2(bytes, bytes.length, isBigEndianess).toString();
    }
    
    /**
     * 将一个long值转为byte[]
     * 
     * @param value
     *            待转换值
     * @param isBigEndianess
     *            大端序
     * @return byte[]
     */
    public static byte[] getBytes(long value, boolean isBigEndianess)
    {
        if (isBigEndianess)
        {
            return FormatTransfer.toBE(value);
        }
        else
        {
            return FormatTransfer.toLE(value);
        }
    }
    
    /**
     * 将一个int值转为byte[]
     * 
     * @param value
     *            待转换值
     * @param isBigEndianess
     *            大端序
     * @return byte[]
     */
    public static byte[] getBytes(int value, boolean isBigEndianess)
    {
        if (isBigEndianess)
        {
            return FormatTransfer.toBE(value);
        }
        else
        {
            return FormatTransfer.toLE(value);
        }
    }
    
    /**
     * 将一个short值转为byte[]
     * 
     * @param value
     *            待转换值
     * @param isBigEndianess
     *            大端序
     * @return byte[]
     */
    public static byte[] getBytes(short value, boolean isBigEndianess)
    {
        if (isBigEndianess)
        {
            return FormatTransfer.toBE(value);
        }
        else
        {
            return FormatTransfer.toLE(value);
        }
    }
    
    
    /**
     * 将一个double值转为byte[]
     * 
     * @param value 待转换值
     * 
     * @return byte[]
     */
    public static byte[] getBytes(double value)
    {
        // Always little-endian; unlike the integer overloads, there is no byte-order choice.
        return FormatTransfer.toLE(value);
    }
    
    /**
     * 将一个float值转为byte[]
     * 
     * @param value 待转换值
     * 
     * @return byte[]
     */
    public static byte[] getBytes(float value)
    {
        // Always little-endian, matching toFloat.
        return FormatTransfer.toLE(value);
    }
    
    /**
     * 将一个boolean值转为byte[]
     * 
     * @param value 待转换值
     * @param isBigEndianess 大端序 
     * @return byte[]
     */
    public static byte[] getBytes(boolean value, boolean isBigEndianess)
    {
    	// A boolean is written as a 4-byte int, 1 for true and 0 for false, so it reads back
    	// through toBoolean.
    	int boolInt = 0;
    	if (value)
    	{
    		boolInt = 1;
    	}
        if (isBigEndianess)
        {
            return FormatTransfer.toBE(boolInt);
        }
        else
        {
            return FormatTransfer.toLE(boolInt);
        }
    }    
    
    private static int isLeapYear(int year)
    {
        return ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)))
               ? 1 : 0;
    }
    
    /**
     * 通过源数据库的字符集将bytes转取为字符串对象。 <br>
     * 
     * 
     * @param bytes 字节数组
     * @return 源数据库的字符集解码后的字符串对象
     */
    public static String toString(byte[] bytes)
    {
        return new String(bytes, srcdbCharset);
    }
    
    /**
     * 通过源数据库的字符集将bytes的一部分转取为字符串对象。 <br>
     * 
     * 
     * @param bytes 字节数组
     * @param off 子字节数组起始点
     * @param len 子字节数组长度
     * @return 源数据库的字符集解码后的字符串对象
     */
    public static String toString(byte[] bytes, int off, int len)
    {
        return new String(bytes, off, len, srcdbCharset);
    }
    
    /**
     * 通过源数据库的字符集将bytes的一部分转取为字符串对象, 并遇0字节停止。 <br>
     * 
     * 
     * @param bytes 字节数组
     * @param off 子字节数组起始点
     * @param len 子字节数组长度
     * @return 源数据库的字符集解码后的字符串对象
     */
    public static String toStringForName(byte[] bytes, int off, int len)
    {
        int pos = off;
        int end = off + len;
        
        // Stops at the first zero byte or at off + len, whichever comes first; a leading zero byte
        // yields an empty string.
        while (pos < end && bytes[pos] != 0)
        {
            pos++;
        }
        return new String(bytes, off, pos - off, srcdbCharset);
    }
    
    /**
     * 与toLocalTimestamp配对，用于对LOGIC_LOG_VAL_DATE等类型的数据进行转换。 <br>
     * 
     * 
     * @param bytes 完整的逻辑日志八字节。
     * @param isBigEndianess false为小端序。
     * @return Timestamp
     */
    public static Timestamp toDate(byte[] bytes, boolean isBigEndianess)
    {
        long time = toLong(bytes, isBigEndianess);
        return TimeUtil.cmDecodeDate(time, null);
    }
    
    /**
     * 与toDate配对，用于通过本地时区对LOGIC_LOG_VAL_DATE等类型的数据进行转换。 <br>
     * 
     * 
     * @param bytes 完整的逻辑日志八字节。
     * @param isBigEndianess false为小端序。
     * @return Timestamp
     */
    public static Timestamp toLocalTimestamp(byte[] bytes,
                                             boolean isBigEndianess)
    {
        long time = toLong(bytes, isBigEndianess);
        
        // The stored time is read in the database zone, so daylight saving of either zone is kept.
        return TimeUtil.cmDecodeDate(time, Calendar.getInstance(TimeZone.getTimeZone(
            "GMT" + RepOptions.getDbTimeZone())));
    }
    
    /**
     * 
     * 将天数转换为年月日。<br>
     * 
     * 
     * @param days 天数
     * @return int[], 三个元素别为年、月、天
     */
    public static int[] getYearMonDay(int days)
    {
        // A working offset of zero marks the day before the first of January of the year reached.
        // For example, days = 2 gives 1-01-01 and days = 32 gives 1-01-31.
        int delta = days - 1;
        int[] rst = new int[3];
        
        rst[0] = 1;
        // Peel off whole 400-, 100- and 4-year cycles first, largest to smallest, so the per-year
        // loop below runs at most a few times.
        while (delta >= DAYS_400)
        {
            delta -= DAYS_400;
            rst[0] += 400;
        }
        while (delta >= DAYS_100)
        {
            delta -= DAYS_100;
            rst[0] += 100;
        }
        while (delta >= DAYS_4)
        {
            delta -= DAYS_4;
            rst[0] += 4;
        }
        while (delta >= DAYS_1)
        {
            // A leap year takes one extra day. If fewer than 365 days remain after that, the day
            // is given back and the date falls inside this leap year.
            if ((isLeapYear(rst[0]) == 1) && (--delta < DAYS_1))
            {
                delta++;
                break;
            }
            else
            {
                delta -= DAYS_1;
                rst[0]++;
            }
        }
        // An offset of zero falls on the last day of the previous year. For example, days = 366
        // gives year 1, month index 11, day 31.
        if (delta == 0)
        {
            rst[0]--;
            rst[1] = 11;
            rst[2] = 31;
        }
        else
        {
            // The row is chosen by isLeapYear, 0 or 1, so February has 28 or 29 days.
            int[] daysOfMonth = DAYS_OF_MONTH[isLeapYear(rst[0])];

            // Months are zero-based (0 to 11) in the result, while the day of the month is
            // one-based.
            rst[1] = 0;
            // Strict '>' keeps a remainder equal to the month length in that month, as its last
            // day.
            while (delta > daysOfMonth[rst[1]])
            {
                delta -= daysOfMonth[rst[1]];
                rst[1]++;
            }
            rst[2] = delta;
        }
        return rst;
    }
    
    public static void validateBytesLen(byte[] bytes, int expectedLen)
    {
        // Only arrays longer than expected are rejected; shorter arrays pass this check.
        if (bytes.length > expectedLen)
        {
            throw new IllegalArgumentException(new StringBuilder("Invalid input array, current bytes length is ")
                .append(bytes.length).append(". But should be :")
                .append(expectedLen).toString());
        }
    }

    /**
     * 将含有八个字节的字节数组转化为一个long<br>
     * 
     * @param byte8
     *            八字节数组
     * @param isBigEndianess
     *            所给的字节序: 大端或者小端
     * @return 操作后的一个long
     */
    public static long toLong(byte[] byte8, boolean isBigEndianess)
    {
        validateBytesLen(byte8, LONG_BYTES);
        
        if (isBigEndianess)
        {
            return FormatTransfer.beBytesToLong(byte8);
        }
        else
        {
            return FormatTransfer.leBytesToLong(byte8);
        }
    }
    
    /**
     * 将含有四个字节的字节数组转化为一个int <br>
     * 
     * @param byte4
     *            四字节数组
     * @param isBigEndianess
     *            所给的字节序: 大端或者小端
     * @return 操作后的一个int
     */
    public static int toInt(byte[] byte4, boolean isBigEndianess)
    {
        validateBytesLen(byte4, INT_BYTES);
        
        if (isBigEndianess)
        {
            return FormatTransfer.beBytesToInt(byte4);
        }
        else
        {
            return FormatTransfer.leBytesToInt(byte4);
        }
    }
    
    /**
     * 将含有四个字节的字节数组转化为无符号的long <br>
     * 
     * @param byte4
     *            四字节数组
     * @param isBigEndianess
     *            所给的字节序: 大端或者小端
     * @return 操作后的一个long
     */
    public static long toUnsignedInt(byte[] byte4, boolean isBigEndianess)
    {
        if (isBigEndianess)
        {
            return FormatTransfer.beBytesToUnsignedInt(byte4);
        }
        else
        {
            return FormatTransfer.leBytesToUnsignedInt(byte4);
        }
    }
    
    /**
     * 将字节数组转化为一个short <br>
     * 
     * @param byte2
     *            含有所需转化的short值的字节数组
     * @param isBigEndianess
     *            所给的字节序：大端或者小端
     * @return 操作之后得到的值
     */
    public static short toShort(byte[] byte2, boolean isBigEndianess)
    {
        validateBytesLen(byte2, SHORT_BYTES);
        
        if (isBigEndianess)
        {
            return FormatTransfer.beBytesToShort(byte2);
        }
        else
        {
            return FormatTransfer.leBytesToShort(byte2);
        }
    }
    
    /**
     * 将字节数组的某两个字节转化为一个short <br>
     * 
     * @param byte2
     *            含有所需转化的short值的字节数组
     * @param offset
     *            需要转化的字节开始的位置
     * @param isBigEndianess
     *            所给的字节序：大端或者小端
     * @return 操作之后得到的值
     */
    public static short toShort(byte[] byte2, int offset,
                                boolean isBigEndianess)
    {
        if (isBigEndianess)
        {
            return FormatTransfer.beBytesToShort(byte2, offset);
        }
        else
        {
            return FormatTransfer.leBytesToShort(byte2, offset);
        }
    }
    
    
    /**
     * 将byte数组转化为一个double。 <br>
     * CM端的接口;
     * 
     * @param byte8 长度为8
     * @param isBigEndianess 所给的字节序: 大端或者小端
     * @return double型
     */
    public static double toDouble(byte[] byte8, boolean isBigEndianess)
    {
        return Double.longBitsToDouble(toLong(byte8, isBigEndianess));
    }
    
    /**
     * 将byte数组转化一个float。 <br>
     * 
     * @param byte4 长度为4
     * @return float型
     */
    public static float toFloat(byte[] byte4)
    {
        validateBytesLen(byte4, INT_BYTES);

        return FormatTransfer.leBytesToFloat(byte4);
    }
    
    /**
     * 将byte数组转化为一个boolean。 <br>
     * 
     * @param byte4 长度为4
     * @param isBigEndianess 大端序
     * @return boolean型
     */
    public static boolean toBoolean(byte[] byte4, boolean isBigEndianess)
    {
        validateBytesLen(byte4, INT_BYTES);

        if (isBigEndianess)
        {
            // Only the exact value 1 reads as true; any other int, including 2 or -1, is false.
            return FormatTransfer.beBytesToInt(byte4) == 1;
        }
        else
        {
            return FormatTransfer.leBytesToInt(byte4) == 1;
        }
    }
    
    
    /**
     * 与CM端对应, 转换interval year to month。<br>
     * 
     * @param itvl
     *            interval值
     * @return String
     */
    public static String intervalToString(long itvl)
    {
        long tmpItvl = itvl;
        StringBuilder sb = new StringBuilder();
        
        // The sign is written once, then the magnitude is split. For example, 14 gives "1-2" and
        // -14 gives "-1-2".
        if (tmpItvl < 0)
        {
            sb.append('-');
            tmpItvl = -tmpItvl;
        }
        sb.append(tmpItvl / ITVL_MONTHS_PER_YEAR);
        sb.append('-');
        sb.append(tmpItvl % ITVL_MONTHS_PER_YEAR);
        
        return sb.toString();
    }
    
    /**
     * 与CM端对应, 转换interval day to second。<br>
     * 
     * @param itvl
     *            interval值
     * @return String
     */
    public static String intervalDayToString(long itvl)
    {
        long tmpItvl = itvl;
        StringBuilder sb = new StringBuilder();
        
        if (tmpItvl < 0)
        {
            sb.append('-');
            tmpItvl = -tmpItvl;
        }
        // The input is in microseconds, split into days, hours, minutes and seconds. For example,
        // 90061000001 gives "1 1:1:1.000001000".
        int val = (int)(tmpItvl / ITVL_UNITS_PER_DAY);
        tmpItvl -= val * ITVL_UNITS_PER_DAY;
        sb.append(val);
        sb.append(' ');
        
        val = (int)(tmpItvl / ITVL_UNITS_PER_HOUR);
        tmpItvl -= val * ITVL_UNITS_PER_HOUR;
        sb.append(val);
        sb.append(':');
        
        val = (int)(tmpItvl / ITVL_UNITS_PER_MINUTE);
        tmpItvl -= val * ITVL_UNITS_PER_MINUTE;
        sb.append(val);
        sb.append(':');
        
        val = (int)(tmpItvl / ITVL_UNITS_PER_SECOND);
        tmpItvl -= val * ITVL_UNITS_PER_SECOND;
        sb.append(val);
        sb.append('.');
        
        // The sub-second remainder is printed as nine digits of nanoseconds.
        sb.append(String.format(Locale.ROOT, "%09d", tmpItvl * ITVL_NANOS_PER_MICROSEC));
        
        return sb.toString();
    }
    
    /**
     * 转换 TIMESTAMP WITH TIME ZONE。<br>
     * 
     * @param bytes
     *            完整的逻辑日志八字节和一个后续的SHORT变长。
     * @param isBigEndianess false为小端序。
     * @return Timestamp
     */
    public static Timestamp toTimestampTZ(byte[] bytes, boolean isBigEndianess)
    {
        // Layout is an 8-byte date followed by a 2-byte offset. Bytes after the first 10 are
        // ignored, and fewer than 10 throw BufferUnderflowException.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        
        // Both fields are read in the same byte order.
        byteBuffer.order(isBigEndianess ? ByteOrder.BIG_ENDIAN
                                        : ByteOrder.LITTLE_ENDIAN);

        long date = byteBuffer.getLong();
        short offset = byteBuffer.getShort();

        return TimeUtil.cmDecodeDate(date, offset, null);
    }

}
