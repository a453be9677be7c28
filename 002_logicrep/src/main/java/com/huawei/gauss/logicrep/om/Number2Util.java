/*
 * Decodes a packed decimal value. The first byte holds a sign bit and an exponent that moves in
 * steps of 100, and each later byte is a cell of two decimal digits. Number2 reads them in its
 * constructor; toString builds a decimal string through BigDecimal, using precision to choose
 * plain or scientific form.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;

import java.math.BigDecimal;

public class Number2Util {
    
    private static final byte DEC2_SIGN_NEG = 0;
    private static final int DEC2_NON_NEG_ZERO_EXPN = 193;
    private static final int DEC2_NEG_ZERO_EXPN = 62;
    private static final int DEC2_MAX_STR_LEN = 40;
    private static final int DEC2_CELL_SIZE = 21;
    private static final int DEC2_CELL_DIGIT = 2;
    
    public static class Number2 {
        private byte len;
        private byte cellsCnt;
        private int head;
        private int expnForTen;
        private byte sign;
        private byte[] cells;
        
        /**
         * length counts the head byte plus the cells. More than 21 cells throws, and length 1
         * gives zero cells, which prints as "0".
         */
        public Number2(byte[] bytes, int length, boolean isBigEndianess) throws LogicrepExceptionImpl {
            cells = new byte[DEC2_CELL_SIZE];
            this.len = (byte) length;
            if (this.len - 1 > DEC2_CELL_SIZE) {
                throw new LogicrepExceptionImpl("length mistake: length = " + length + " overflow!");
            }
            this.cellsCnt = (byte) (this.len - 1);
            this.head = (bytes[0] & 0xff);
            // The top bit of the head is the sign; 0 means negative.
            this.sign = (byte) ((this.head >> 7) & 1);
            // Example: positive head 194 gives (194 - 193) * 2 = 2, so the cells are scaled by
            // 10^2.
            this.expnForTen = this.calExpn();
            for (int i = 0; i < cellsCnt; i++) {
                cells[i] = bytes[i + 1];
            }
        }
        
        public int precision() {
            if (this.cellsCnt == 0) {
                return 0;
            }
            int index = 0;
            int prec = 0;
            // Finds the last non-zero cell after the first. Example cells [12, 5]: index 1 gives 2
            // digits, plus 2 for cell 12, so 4 (1205). With [12, 50] the trailing zero drops one,
            // giving 3.
            for (index = this.cellsCnt - 1; index > 0; index--) {
                if (this.cells[index] > 0) {
                    prec += index * DEC2_CELL_DIGIT - getZerosTailCell(this.cells[index]);
                    break;
                }
            }
            if (index == 0) {
                if (this.cells[0] < 10) {
                    prec = 1;
                } else {
                    prec = 2 - getZerosTailCell(this.cells[0]);
                }
            } else {
                prec += getDigitHeadCeil(this.cells[0]);
            }
            return prec;
        }
        
        @Override
        public String toString() {
            if (this.cellsCnt == 0) {
                return "0";
            }
            StringBuilder text = new StringBuilder();
            if (this.sign == DEC2_SIGN_NEG) {
                text.append('-');
            }
            // Example cells [12, 5] with exponent 2 build "12.05E+2". Cells after the first are
            // padded to two digits, so 5 becomes "05".
            text.append(this.cells[0]);
            if (this.cellsCnt > 1) {
                text.append('.');
            }
            for (int index = 1; index < this.cellsCnt; index++) {
                if (this.cells[index] < 10) {
                    text.append(0);
                }
                text.append(this.cells[index]);
            }
            if (this.expnForTen > 0) {
                text.append("E+").append(this.expnForTen);
            } else if (this.expnForTen < 0) {
                text.append('E').append(this.expnForTen);
            }
            BigDecimal bd = new BigDecimal(text.toString());
            // Exponent of the leading digit: for [12, 5] with exponent 2 it is 3, as in 1.205E3.
            int sciExp = this.getScientificExp(this.cells[0]);
            int prec = this.precision();
            // too long for plain notation: keep the scientific form
            if (sciExp < -6 && -sciExp + prec + 1 - this.sign > DEC2_MAX_STR_LEN || 
                sciExp > 0 && sciExp + 1 + 1 - this.sign > DEC2_MAX_STR_LEN) {
                // The limit counts digits, exponent and a minus sign (1 - sign is 1 only when
                // negative) against 40 characters.
                return bd.toString();
            }
            // For "12.50E+2" this gives "1250"; trailing zeros are dropped and no exponent is
            // shown.
            return bd.stripTrailingZeros().toPlainString();
        }
        
        private int getScientificExp(byte cell0) {
            return this.expnForTen + (cell0 >= 10 ? 1 : 0);
        }
        
        private int calExpn() {
            if (this.sign == DEC2_SIGN_NEG) {
                // Negative values count the exponent the other way: head 61 gives (62 - 61) * 2 =
                // 2.
                return (DEC2_NEG_ZERO_EXPN - this.head) * DEC2_CELL_DIGIT;
            }
            return (this.head - DEC2_NON_NEG_ZERO_EXPN) * DEC2_CELL_DIGIT;
        }
        
        private int getDigitHeadCeil(byte cell0) {
            return cell0 >= 10 ? 2 : 1;
        }
    }
    
    private static int getZerosTailCell(byte cell) {
        if (cell % 10 == 0) {
            return 1;
        }
        return 0;
    }

}
