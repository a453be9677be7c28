/*
 * Pairs each redo-log field kind with a fixed size returned by getSize. The parsers use the
 * UNSIGNED_SHORT and UNSIGNED_INT sizes as byte counts when computing offsets.
 */
package com.huawei.gauss.logicrep.redolog;

public enum RedoLogMemberType
{
    BIT1(1),
    BIT2(2),
    BIT6(6),
    BIT10(10),
    BIT46(46),
    UNSIGNED_CHAR(1),
    UNSIGNED_SHORT(2), 
    UNSIGNED_INT(4), 
    UNSIGNED_LONG(8), 
    STRING(68);

    private RedoLogMemberType(int size)
    {
        this.size = size;
    }
    /**
     * 获取RedoLogMemberType的size
     * 
     * @return int
     */
    public int getSize()
    {
        return size;
    }
    
    private final int size;
}
