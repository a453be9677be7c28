package com.huawei.gauss.logicrep.om;

/**
 * 检查点存储类
 * 
 */
public abstract class CkptAccessor {
    /**
     * 初始化接口
     * @throws Exception 异常
     */
    public abstract void init() throws Exception;
    
    
    /**
     * 存储检查点
     * @param ckpt 检查点
     * @throws Exception 异常
     */
    public abstract void put(CheckPoint ckpt) throws Exception;
    
    
    
    /**
     * 获取检查点
     * @return CheckPoint
     * @throws Exception 异常
     */
    public abstract CheckPoint get() throws Exception;
    
    
    
    /**
     * 清除检查点
     * @throws Exception 异常
     */
    public abstract void clear() throws Exception;
    
    
    
    /**
     * 关闭存储
     */
    public abstract void close();
}
