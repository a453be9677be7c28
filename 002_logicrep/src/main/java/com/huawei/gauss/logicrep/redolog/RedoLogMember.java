/*
 * Static helpers read fixed-width integers and bit fields from a byte array at a given offset.
 * Most readers pick their byte order on every call from ConfigManager.isBigEndianess, so the
 * configured order must be set before any parsing starts. The remaining helpers convert between
 * bits and strings, reverse arrays in place and round sizes up to a multiple of 4. Offsets are
 * longs that are cast to int for indexing.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.om.ConfigManager;

public class RedoLogMember
{

    /**
     * Returns the raw signed byte, so 0xFF comes back as -1; fetchUChar is the unsigned form.
     */
    public static byte fetchChar(byte[] buffer, long offset)
    {
        return buffer[(int) offset];
    }

    /**
     * 从地址为offset的位置获取无符号的char。
     * 
     * @param buffer 数据起始地址
     * @param offset 偏移
     * @return short char
     */
    public static short fetchUChar(byte[] buffer, long offset)
    {
        // Masking with 0xFF undoes sign extension, so the result is always 0..255.
        return (short) (buffer[(int) offset] & 0xFF);
    }

    /**
     * 从地址为offset的位置获取short。
     * 
     * @param buffer 数据起始地址
     * @param offset 偏移
     * @return short
     */
    public static short fetchShort(byte[] buffer, long offset)
    {
        // Little-endian puts the low byte first: bytes 34 12 give 0x1234 here and 0x3412 in the
        // big-endian branch. Because the result is a short, values of 0x8000 or more come back
        // negative.
        if (!ConfigManager.isBigEndianess())
        {
            return (short)((buffer[(int) offset] & 0xFF) | ((buffer[(int) (offset + 1)] & 0xFF) << 8));
        }
        else
        {
            return (short)(((buffer[(int) offset] & 0xFF) << 8) | (buffer[(int) (offset + 1)] & 0xFF));
        }
    }

    /**
     * 从地址为offset的位置获取int。
     * 
     * @param buffer 数据起始地址
     * @param offset 偏移
     * @return int
     */
    public static int fetchInt(byte[] buffer, long offset)
    {
        if (!ConfigManager.isBigEndianess())
        {
            // In both branches the top byte lands in the int's sign bit, so bytes FF FF FF FF
            // return -1.
            return (buffer[(int) offset] & 0xFF) | ((buffer[(int) (offset + 1)] & 0xFF) << 8)
                | ((buffer[(int) (offset + 2)] & 0xFF) << 16) | ((buffer[(int) (offset + 3)] & 0xFF) << 24);
        }
        else
        {
            return ((buffer[(int) offset] & 0xFF) << 24) | ((buffer[(int) (offset + 1)] & 0xFF) << 16)
                | ((buffer[(int) (offset + 2)] & 0xFF) << 8) | (buffer[(int) (offset + 3)] & 0xFF);
        }
    }

    /**
     * 从地址为offset的位置获取无符号的int。
     * 
     * @param buffer 数据起始地址
     * @param offset 偏移
     * @return long
     */
    public static long fetchUint(byte[] buffer, long offset)
    {
        if (!ConfigManager.isBigEndianess())
        {
            // Each byte is widened to long before shifting, so the result stays within
            // 0..4294967295 and FF FF FF FF returns 4294967295 rather than -1.
            return ((long) buffer[(int) offset] & 0xFF) | (((long) buffer[(int) (offset + 1)] & 0xFF) << 8)
                | (((long) buffer[(int) (offset + 2)] & 0xFF) << 16) | (((long) buffer[(int) (offset + 3)] & 0xFF) << 24);
        }
        else
        {
            return (((long) buffer[(int) offset] & 0xFF) << 24) | (((long) buffer[(int) (offset + 1)] & 0xFF) << 16)
                | (((long) buffer[(int) (offset + 2)] & 0xFF) << 8) | ((long) buffer[(int) (offset + 3)] & 0xFF);
        }
    }

    /**
     * 从地址为offset的位置获取无符号的short。
     * 
     * @param buffer 数据起始地址
     * @param offset 偏移
     * @return int
     */
    public static int fetchUshort(byte[] buffer, long offset)
    {
        if (!ConfigManager.isBigEndianess())
        {
            // The result is an int in 0..65535; FF FF returns 65535, which is the size
            // RedoLogLogicKey treats as a NULL value.
            return (buffer[(int) offset] & 0xFF) | ((buffer[(int) (offset + 1)] & 0xFF) << 8);
        }
        else
        {
            return ((buffer[(int) offset] & 0xFF) << 8) | (buffer[(int) (offset + 1)] & 0xFF);
        }
    }

    /**
     * 从地址为offset的位置获取long。
     * 
     * @param buffer 数据起始地址
     * @param offset 偏移
     * @return long
     */
    public static long fetchLong(byte[] buffer, long offset)
    {
        if (!ConfigManager.isBigEndianess())
        {
            // Each byte is cast to long before shifting, because an int shift by 32 or more only
            // uses the low five bits of the count and would put the byte back at position 0.
            return (buffer[(int) offset] & 0xFF) | ((long) (buffer[(int) (offset + 1)] & 0xFF) << 8)
                | ((long) (buffer[(int) (offset + 2)] & 0xFF) << 16) | ((long) (buffer[(int) (offset + 3)] & 0xFF) << 24)
                | ((long) (buffer[(int) (offset + 4)] & 0xFF) << 32) | ((long) (buffer[(int) (offset + 5)] & 0xFF) << 40)
                | ((long) (buffer[(int) (offset + 6)] & 0xFF) << 48) | ((long) (buffer[(int) (offset + 7)] & 0xFF) << 56);
        }
        else
        {
            return ((long) (buffer[(int) offset] & 0xFF) << 56) | ((long) (buffer[(int) (offset + 1)] & 0xFF) << 48)
                | ((long) (buffer[(int) (offset + 2)] & 0xFF) << 40) | ((long) (buffer[(int) (offset + 3)] & 0xFF) << 32)
                | ((long) (buffer[(int) (offset + 4)] & 0xFF) << 24) | ((long) (buffer[(int) (offset + 5)] & 0xFF) << 16)
                | ((long) (buffer[(int) (offset + 6)] & 0xFF) << 8) | ((long) (buffer[(int) (offset + 7)] & 0xFF));
        }
    }

    /**
     * Both variants take the offset and length in bits, not bytes, and build the field into a
     * long, so lengths up to 64 fit.
     */
    public static long fetchBitsEx(byte[] buffer, int offset, int length)
    {
        if (!ConfigManager.isBigEndianess())
        {
            return fetchBitsLittleEndian(buffer, offset, length);
        }
        else
        {
            return fetchBitsBigEndian(buffer, offset, length);
        }
        
    }
    
    // offset and length are in bits; reads from the highest bit down to the lowest
    public static long fetchBitsLittleEndian(byte[] buffer, int offset, int length)
    {
        // Example: offset 11, length 10 gives start 1, end 2, startOff 3 and endOff 4. Bits 4..0
        // of byte 2 become the high five bits and bits 7..3 of byte 1 the low five bits, so the
        // field's low bits come from the lower-addressed byte.
        int start = offset >> 3;
        int end = (offset + length - 1) >> 3;
        int startOff = offset & 7;
        int endOff = (offset + length - 1) & 7;
        
        long value = 0;
        
        // When the field sits in one byte, only bits endOff down to startOff are taken.
        if (end == start)
        {
            for (int i = endOff; i >= startOff; i--)
            {
                value = (value << 1) + ((buffer[start] >> i) & 1);
            }
            return value;
        }

        for (int i = endOff; i >= 0; i--)
        {
            value = (value << 1) + ((buffer[end] >> i) & 1);
        }

        // Whole bytes between the first and last are appended eight bits at a time, from the
        // higher address down.
        for (int i = end - 1; i >= start + 1; i--)
        {
            value = (value << 8) + (buffer[i] & 0xFF);
        }
        
        for (int i = 7; i >= startOff; i--)
        {
            value = (value << 1) + ((buffer[start] >> i) & 1);
        }
        
        return value;
    }
    
    // offset and length are in bits, numbered from the most significant bit of the first byte
    public static long fetchBitsBigEndian(byte[] buffer, int offset, int length)
    {
        // Bit i is bit 7-(i&7) of byte i>>3, taken MSB first. Example: offset 4, length 4 over
        // byte 0xA5 yields 0x5.
        long value = 0;
        for (int i = offset; i < offset + length; i++)
        {
            value = (value << 1) + ((buffer[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }
    
    
    public static int fetchBitsByBitmap(byte[] buffer, int offset)
    {
        int pos = offset >> 3;
        int off = offset & 7;
        
        // Returns the two-bit entry starting at the given bit offset, counting from the least
        // significant bit of the byte, as a value 0..3.
        return ((3 << off) & buffer[pos]) >> off;
        
    }
        
    
    /**
     * Reverses the character order of any string, e.g. "1100" becomes "0011".
     */
    public static String reverseBits(String string)
    {
        int len = string.length();
        StringBuilder str = new StringBuilder();
        for (int i = len - 1; i >= 0; i--)
        {
            str.append(string.charAt(i));
        }
        return str.toString();
    }

    /**
     * Writes the eight bits most significant first: 0x05 gives "00000101". Each bit is appended as
     * the decimal digit 0 or 1.
     */
    public String byteToBit(byte oneByte)
    {
        StringBuilder str = new StringBuilder();
        str.append((byte)((oneByte >> 7) & 1)).append((byte)((oneByte >> 6) & 1))
            .append((byte)((oneByte >> 5) & 1)).append((byte)((oneByte >> 4) & 1))
            .append((byte)((oneByte >> 3) & 1)).append((byte)((oneByte >> 2) & 1))
            .append((byte)((oneByte >> 1) & 1)).append((byte)((oneByte >> 0) & 1));
        return str.toString();
    }

    /**
     * The character at index 0 is the least significant bit, and any character other than '0'
     * counts as set. Example: "110" gives 1 + 2 = 3.
     */
    public static int bitsToInt(String bits)
    {
        int res = 0;

        for (int i = 0; i < bits.length(); i++)
        {
            if (bits.charAt(i) != '0')
            {
                res += 1 << i;
            }
        }
        return res;
    }

    /**
     * Reverses the array in place only when the flag is true; with false the array is left
     * unchanged.
     */
    public static void setEndian(byte[] buffer, boolean isLittleEndian)
    {
        if (isLittleEndian)
        {
            for (int i = 0; i <= buffer.length / 2 - 1; i++)
            {
                byte front = buffer[i];
                byte back = buffer[buffer.length - i - 1];
                buffer[i] = back;
                buffer[buffer.length - i - 1] = front;
            }
        }
    }

    /**
     * Always big-endian, ignoring the configured order: bytes 00 00 01 02 give 258. Only the first
     * four bytes are read.
     */
    public static int bytesToInt(byte[] byteArray)
    {
        return ((byteArray[3] & 0xFF) | ((byteArray[2] & 0XFF) << 8) | ((byteArray[1] & 0xFF) << 16)
            | ((byteArray[0] & 0xFF) << 24));
    }

    public static int align4(int size)
    {
        // Rounds up to the next multiple of 4: 5 becomes 8, while 8 and 0 stay unchanged.
        return size % 4 == 0 ? size : (size + (4 - size % 4));
    }

    public static byte[] reverseBytes(byte[] buffer)
    {
        // The array passed in is reversed in place and the same array object is returned.
        for (int i = 0; i <= buffer.length / 2 - 1; i++)
        {
            byte front = buffer[i];
            byte back = buffer[buffer.length - i - 1];
            buffer[i] = back;
            buffer[buffer.length - i - 1] = front;
        }
        return buffer;
    }

}
