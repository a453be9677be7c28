package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;

import java.math.BigDecimal;

/**
 * 类描述：将Decimal类型的字节对象转为字符串
 *
 */
public class DecimalUtil {

    private static final int DEC_SIGN_MINUS = 1;

    /**
     * the size of a string big enough to hold the largest numeric textual
     * string, assuming the longest(uint16_t) possible weight and expone
     */
    private static final int DEC_MAX_STR_LEN = 40;

    /** the maximum number of cells */
    private static final int DEC_CELL_SIZE = 13;

    /** the number of decimal digits in each cell (NBASE is 10000) */
    private static final int DEC_CELL_DIGIT = 4;

    /*
     * upper bounds used to compute the number of digits in a short.
     */
    private static final short[] SIZE_SHORT = {9, 99, 999, 9999, 32767};

    public static class Decimal {
        /*
         * the sign byte of numeric format.
         */
        private byte sign;

        /*
         * number of numeric digits.
         */
        private byte ncells;

        /*
         * base-10 exponent.
         */
        private short expn;

        /*
         * digit tables. cells[0]: Maximum value half of UINT16, tons of digits.
         * cells[other]: [0,9999]
         */
        private short[] cells = new short[DEC_CELL_SIZE];

        public Decimal(byte[] bytes, int length, boolean isBigEndianess) throws LogicrepExceptionImpl {
            // The low bit of the first byte is the sign and the remaining bits are the cell count;
            // for example 0x07 means negative with 3 cells.
            sign = (byte) (bytes[0] & DEC_SIGN_MINUS);
            ncells = (byte) (bytes[0] >> 1);
            // Each cell takes 2 bytes after a 2-byte header, so 3 cells need at least 8 bytes.
            if (ncells * 2 + 2 > length) {
                throw new LogicrepExceptionImpl(
                        "length mismatch: ncells * 2 + 2 <= length, ncells = " + ncells + ", length = " + length);
            }

            // The stored exponent counts cells, so it is scaled by DEC_CELL_DIGIT; a stored 2
            // becomes 8.
            expn = (short) (bytes[1] * DEC_CELL_DIGIT);
            for (int i = 0; i < ncells; i++) {
                cells[i] = BytesUtil.toShort(bytes, 2 + i * 2, isBigEndianess);
            }
        }

        public int precision() {
            int ncell = 0;
            int index = 0;
            int prec = 0;

            if (ncells == 0) {
                return 0;
            }

            /* Skip trailing zero cells */
            for (ncell = ncells - 1; ncell > 0; ncell--) {
                if (cells[ncell] > 0) {
                    break;
                }
            }

            /*
             * Count the trailing zeros of the last non-zero cell
             */
            if (ncell != 0) {
                index = 0;
                short cellVal = cells[ncell];
                // Counts the trailing zeros of the last nonzero cell; for example 1200 gives 2, so
                // that cell adds 2 significant digits.
                for (; (cellVal % 10) == 0; cellVal /= 10) {
                    index++;
                }

                prec += ncell * DEC_CELL_DIGIT - index;
            }

            /* Calculate first cell's precision */
            if (ncell == 0) {
                short cellVal = cells[0];

                // This loop only strips zeros from the local copy of cells[0] to get its
                // significant digit count; 0 stops the loop immediately.
                for (; ((cellVal % 10) == 0) && cellVal != 0; cellVal /= 10) {
                }
                prec = cmCountCellDigits(cellVal);
            } else {
                prec += cmCountCellDigits(cells[0]);
            }
            return prec;
        }

        @Override
        public String toString() {
            if (ncells == 0) {
                return "0";
            }

            StringBuilder text = new StringBuilder();

            if (sign == DEC_SIGN_MINUS) {
                text.append('-');
            }

            // Append first cell data.
            // One cell for every CELL_DIGIT digits.
            text.append(cells[0]);

            if (ncells > 1) {
                text.append('.');
            }

            for (int index = 1; index < ncells; index++) {
                int size = shortSizeToString(cells[index]);

                // #0000
                for (int j = 0; j < DEC_CELL_DIGIT - size; j++) {
                    text.append(0);
                }

                text.append(cells[index]);
            }

            // Append exponent.
            if (expn > 0) {
                text.append("E+").append(expn);
            } else if (expn < 0) {
                text.append('E').append(expn);
            }

            BigDecimal bd = new BigDecimal(text.toString());

            // get scienfic notation expression exponent and precision.
            int sciExp = (cmCountCellDigits(cells[0]) - 1) + expn;
            int prec = precision();

            // If the plain text would be longer than DEC_MAX_STR_LEN, use
            // scientific notation.
            if (((sciExp < -6) && ((-sciExp + prec + sign) > DEC_MAX_STR_LEN))
                    || ((sciExp > 0) && ((sciExp + 1 + sign) > DEC_MAX_STR_LEN))) {
                return bd.toString();
            }

            // clear 0 for this expression. 1.0000000000 => 1
            return bd.stripTrailingZeros().toPlainString();
        }

        public BigDecimal toBigDecimal() {
            return new BigDecimal(toString());
        }
    }

    /*
     * Compute the number of digits in a u16. IN: u16 - A 16 bit integer.
     */
    private static int cmCountCellDigits(short u16) {
        if (u16 >= 1000) {
            return u16 >= 10000 ? 5 : 4;
        } else {
            return u16 >= 100 ? 3 : u16 >= 10 ? 2 : 1;
        }
    }

    /*
     * Compute the number of digits in a short(0~9999)
     */
    private static int shortSizeToString(short value) {
        int i;
        // Picks the first bound that is not smaller than the value, so 9999 gives 4 and 10 gives
        // 2; a negative value gives 1.
        for (i = 0; value > SIZE_SHORT[i]; i++) {
            ;
        }
        return i + 1;
    }
}
