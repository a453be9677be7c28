package com.huawei.gauss.logicrep.om;

/**
 * Static helpers that convert between primitive values and fixed-width byte arrays in little- or
 * big-endian order; no method checks array length, so a short array throws
 * ArrayIndexOutOfBoundsException.
 */
public abstract class FormatTransfer {
    private static final int BYTE_MASK_INT = 0xFF;
    private static final long BYTE_MASK_LONG = 0xFFL;
    private static final int BYTE_LONG_LEN = 8;
    private static final int BYTE_INT_LEN = 4;
    private static final int BYTE_FLOAT_LEN = 4;
    private static final int BYTE_UINT_LEN = 4;
    private static final int BYTE_SHORT_LEN = 2;
    /**
     * long 类型转换为字节数组（小端）
     * 
     * @param num 要转换的值
     * @return 小端字节数组
     */
    public static byte[] toLE(long num) {
        byte[] res = new byte[BYTE_LONG_LEN];
        int len = res.length;
        int trans = 0;
        for (int loop = 0; loop < len; loop++) {
            trans = loop * 8;
            // Index 0 takes the lowest byte, e.g. 0x0102 becomes {02, 01, 00, 00, 00, 00, 00, 00}.
            res[loop] = (byte) ((num >> trans) & BYTE_MASK_LONG);
        }
        return res;
    }
    
    /**
     * long 类型转换为字节数组（大端）
     * 
     * @param num 要转换的值
     * @return 大端字节数组
     */
    public static byte[] toBE(long num) {
        byte[] res = new byte[BYTE_LONG_LEN];
        int len = res.length;
        int trans = 0;
        // Walks from the last index down so the lowest byte lands at the end, e.g. 0x0102 becomes
        // {00, ..., 01, 02}.
        for (int loop = len - 1; loop >= 0; loop--) {
            trans = (len - 1 - loop) * 8;
            res[loop] = (byte) ((num >> trans) & BYTE_MASK_LONG);
        }
        return res;
    }

    /**
     * int 类型转换为字节数组（小端）
     * 
     * @param num 要转换的值
     * @return 小端字节数组
     */
    public static byte[] toLE(int num) {
        byte[] res = new byte[BYTE_INT_LEN];
        int len = res.length;
        int trans = 0;
        for (int loop = 0; loop < len; loop++) {
            trans = loop * 8;
            res[loop] = (byte) ((num >> trans) & BYTE_MASK_INT);
        }
        return res;
    }
    
    /**
     * int 类型转换为字节数组（大端）
     * 
     * @param num 要转换的值
     * @return 大端字节数组
     */
    public static byte[] toBE(int num) {
        byte[] res = new byte[BYTE_INT_LEN];
        int len = res.length;
        int trans = 0;
        for (int loop = len - 1; loop >= 0; loop--) {
            trans = (len - 1 - loop) * 8;
            res[loop] = (byte) ((num >> trans) & BYTE_MASK_INT);
        }
        return res;
    }
    
    /**
     * short 类型转换为字节数组（小端）
     * 
     * @param num 要转换的值
     * @return 小端字节数组
     */
    public static byte[] toLE(short num) {
        byte[] res = new byte[BYTE_SHORT_LEN];
        int len = res.length;
        int trans = 0;
        for (int loop = 0; loop < len; loop++) {
            trans = loop * 8;
            // The short is sign-extended to int before shifting, but the mask keeps only the
            // wanted byte, so negative values still give the right two bytes.
            res[loop] = (byte) ((num >> trans) & BYTE_MASK_INT);
        }
        return res;
    }
    /**
     * short 类型转换为字节数组（大端）
     * 
     * @param num 要转换的值
     * @return 大端字节数组
     */
    public static byte[] toBE(short num) {
        byte[] res = new byte[BYTE_SHORT_LEN];
        int len = res.length;
        int trans = 0;
        for (int loop = len - 1; loop >= 0; loop--) {
            trans = (len - 1 - loop) * 8;
            res[loop] = (byte) ((num >> trans) & BYTE_MASK_INT);
        }
        return res;
    }

    /**
     * 将double转换为小端字节序的byte数组
     * 
     * @param value 要转换的值
     * @return 小端字节数组
     */
    public static byte[] toLE(double value) {
        // Raw bits keep the exact NaN payload rather than folding every NaN into one canonical
        // pattern.
        return toLE(Double.doubleToRawLongBits(value));
    }
 
    /**
     * 将float转换为小端字节序的byte数组
     * 
     * @param value 要转换的值
     * @return 小端字节数组
     */
    public static byte[] toLE(float value) {
        return toLE(Float.floatToRawIntBits(value));
    }
    
    // long/int/short bytes to negative/positive long int short
    /**
     * 字节数组（大端）转换为long 类型
     * 
     * @param bytes 字节数组
     * @return 转换后的long 值
     */
    public static long beBytesToLong(byte[] bytes) {
        long res = 0;
        int trans = 0;
        for (int loop = 7; loop >= 0; loop--) {
            trans = (7 - loop) * 8;
            // Masking before the shift stops a negative byte from sign-extending over the higher
            // bits already set.
            res |= ((bytes[loop] & BYTE_MASK_LONG) << trans);
        }
        return res;
    }
    /**
     * 字节数组（小端）转换为long 类型
     * 
     * @param bytes 字节数组
     * @return 转换后的long 值
     */
    public static long leBytesToLong(byte[] bytes) {
        long res = 0;
        int trans = 0;
        for (int loop = 0; loop < BYTE_LONG_LEN; loop++) {
            trans = loop * 8;
            res |= ((bytes[loop] & BYTE_MASK_LONG) << trans);
        }
        return res;
    }
    
    /**
     * 字节数组（大端）转换为int 类型
     * 
     * @param bytes 字节数组
     * @return 转换后的int 值
     */
    public static int beBytesToInt(byte[] bytes) {
        int res = 0;
        int trans = 0;
        for (int loop = 3; loop >= 0; loop--) {
            trans = (3 - loop) * 8;
            // The top byte is shifted by 24, so a high bit there yields a negative int; use
            // beBytesToUnsignedInt for the unsigned value.
            res |= ((bytes[loop] & BYTE_MASK_INT) << trans);
        }
        return res;
    }
    
    /**
     * 字节数组（小端）转换为int 类型
     * 
     * @param bytes 字节数组
     * @return 转换后的int 值
     */
    public static int leBytesToInt(byte[] bytes) {
        int res = 0;
        int trans = 0;
        for (int loop = 0; loop < BYTE_INT_LEN; loop++) {
            trans = loop * 8;
            res |= ((bytes[loop] & BYTE_MASK_INT) << trans);
        }
        return res;
    }
    
    /**
     * 字节数组（大端）转换为short 类型
     * 
     * @param bytes 字节数组
     * @return 转换后的short 值
     */
    public static short beBytesToShort(byte[] bytes) {
        short res = 0;
        int trans = 0;
        for (int loop = 1; loop >= 0; loop--) {
            trans = (1 - loop) * 8;
            // The cast to short keeps the low 16 bits, so {FF, FE} read big-endian gives -2.
            res |= ((short) ((bytes[loop] & BYTE_MASK_INT) << trans));
        }
        return res;
    }
    
    /**
     * 字节数组（大端）转换为short 类型
     * 
     * @param bytes 字节数组
     * @param offset 偏移
     * @return 转换后的short 值
     */
    public static short beBytesToShort(byte[] bytes, int offset) {
        short res = 0;
        int trans = 0;
        for (int loop = 1; loop >= 0; loop--) {
            trans = (1 - loop) * 8;
            // Reads bytes[offset] and bytes[offset + 1]; the caller must leave two bytes after
            // offset.
            res |= ((short) ((bytes[loop + offset] & BYTE_MASK_INT) << trans));
        }
        return res;
    }
    
    /**
     * 字节数组（小端）转换为short 类型
     * 
     * @param bytes 字节数组
     * @return 转换后的short 值
     */
    public static short leBytesToShort(byte[] bytes) {
        short res = 0;
        int trans = 0;
        for (int loop = 0; loop < BYTE_SHORT_LEN; loop++) {
            trans = loop * 8;
            res |= ((short) ((bytes[loop] & BYTE_MASK_INT) << trans));
        }
        return res;
    }
    
    /**
     * 字节数组（小端）转换为short 类型
     * 
     * @param bytes 字节数组
     * @param offset 偏移
     * @return 转换后的short 值
     */
    public static short leBytesToShort(byte[] bytes, int offset) {
        short res = 0;
        int trans = 0;
        for (int loop = 0; loop < BYTE_SHORT_LEN; loop++) {
            trans = loop * 8;
            res |= ((short) ((bytes[loop + offset] & BYTE_MASK_INT) << trans));
        }
        return res;
    }
    
    /**
     * 字节序转换，将低字节序转换为正常字节序
     * 
     * @param bytes float的低字节序byte数组
     * @return float
     */
    public static float leBytesToFloat(byte[] bytes) {
        int temp = 0;
        // Builds the int from the high byte down, shifting left after each byte except the last,
        // so bytes {00, 00, 80, 3F} give 0x3F800000.
        for (int loop = 3; loop >= 0; loop--) {
            if (loop != 0) {
                temp = (temp | (bytes[loop] & BYTE_MASK_INT)) << 8;
            } else {
                temp |= bytes[loop] & BYTE_MASK_INT;
            }
        }
        return Float.intBitsToFloat(temp);
    }
    
    /**
     * 字节序转换，将低字节序转换为正常字节序
     * 
     * @param bytes double的低字节序byte数组
     * @return double
     */
    public static double leBytesToDouble(byte[] bytes) {
        return Double.longBitsToDouble(leBytesToLong(bytes));
    }

    /**
     * 字节数组（大端）转换为无符号int，以long 类型返回
     * 
     * @param bytes 字节数组
     * @return 转换后的long 值
     */
    public static long beBytesToUnsignedInt(byte[] bytes) {
        long res = 0;
        int trans = 0;
        for (int loop = 3; loop >= 0; loop--) {
            trans = (3 - loop) * 8;
            // The long result keeps the top bit as a value rather than a sign, e.g. {FF, FF, FF,
            // FF} gives 4294967295.
            res |= ((bytes[loop] & BYTE_MASK_LONG) << trans);
        }
        return res;
    }

    /**
     * 字节数组（小端）转换为无符号int，以long 类型返回
     * 
     * @param bytes 字节数组
     * @return 转换后的long 值
     */
    public static long leBytesToUnsignedInt(byte[] bytes) {
        long res = 0;
        int trans = 0;
        for (int loop = 0; loop < BYTE_UINT_LEN; loop++) {
            trans = (loop) * 8;
            res |= ((bytes[loop] & BYTE_MASK_LONG) << trans);
        }
        return res;
    }

}
