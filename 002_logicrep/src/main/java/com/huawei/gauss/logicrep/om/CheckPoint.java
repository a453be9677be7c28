/*
 * Holds replay progress: counts of replayed insert, update and delete statements, the SCN of the
 * latest committed transaction, a replication name and the oldest log point where parsing began.
 * The copy constructor and copy() take every field from another checkpoint. Neither stores the
 * source's log point object: each builds or refills its own. setOldestLogPoint likewise writes
 * values into this object's own log point.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.logiclog.LogPointImpl;

import java.io.Serializable;

/**
 * <p>
 * CheckPoint表示回放进度
 * </p>
 */
public class CheckPoint implements Serializable
{
    /**
     * serial ID
     */
    private static final long serialVersionUID = -721075997010117240L;

    /**
     * 回放插入语句条数
     */
    private long insertNum;

    /**
     * 回放更新语句条数
     */
    private long updateNum;

    /**
     * 回放删除语句条数
     */
    private long deleteNum;
    /*
     * 回放进度为已经解析到的最新的SCN值
     */
    private long latestCommittedTrxScn = -1;
    
    /**
     * Copied by both copy paths but never read by any counter or SCN logic here.
     */
    private String repName;
    
    /* 解析开始的最小logpoint值 */
    private LogPointImpl oldestBeginLogPoint = null;
    
    /**
     * 默认构造函数
     */
    public CheckPoint()
    {
    }

    /**
     * 根据给定的实例化CheckPoint
     * 
     * @param ckpt 被复制CheckPoint对象
     */
    public CheckPoint(CheckPoint ckpt)
    {
        this.latestCommittedTrxScn = ckpt.latestCommittedTrxScn;
        this.repName = ckpt.repName;
        this.insertNum = ckpt.insertNum;
        this.updateNum = ckpt.updateNum;
        this.deleteNum = ckpt.deleteNum;
        
        // A null log point in the source leaves this one null, since the field starts as null.
        if (ckpt.oldestBeginLogPoint != null)
        {
            // Builds a separate LogPointImpl from the source's, so this field does not hold the
            // source's object.
            this.oldestBeginLogPoint = new LogPointImpl(ckpt.oldestBeginLogPoint);
        }
    }

    /**
     * 获取插入语句条数
     * 
     * @return insertNum insertNum.
     */
    public long getInsertNum()
    {
        return insertNum;
    }

    /**
     * 设置插入语句条数
     * 
     * @param insertNum 要设置的 insertNum.
     */
    public void setInsertNum(long insertNum)
    {
        this.insertNum = insertNum;
    }

    /**
     * 获取更新语句条数
     * 
     * @return updateNum updateNum.
     */
    public long getUpdateNum()
    {
        return updateNum;
    }

    /**
     * 设置更新语句条数
     * 
     * @param updateNum 要设置的 updateNum.
     */
    public void setUpdateNum(long updateNum)
    {
        this.updateNum = updateNum;
    }

    /**
     * 获取删除语句条数
     * 
     * @return deleteNum deleteNum.
     */
    public long getDeleteNum()
    {
        return deleteNum;
    }

    /**
     * 设置删除语句条数
     * 
     * @param deleteNum 要设置的 deleteNum.
     */
    public void setDeleteNum(long deleteNum)
    {
        this.deleteNum = deleteNum;
    }

    /**
     * 将本Checkpoint复制为另一个的拷贝
     * 
     * @param ckpt 另一个Checkpoint
     */
    public void copy(CheckPoint ckpt)
    {
        this.latestCommittedTrxScn = ckpt.latestCommittedTrxScn;

        this.repName = ckpt.repName;

        this.insertNum = ckpt.insertNum;
        this.updateNum = ckpt.updateNum;
        this.deleteNum = ckpt.deleteNum;
        
        if (ckpt.oldestBeginLogPoint != null)
        {
            // An existing log point is refilled in place through its copy method; a new one is
            // built only when this field is still null.
            if (this.oldestBeginLogPoint == null)
            {
                this.oldestBeginLogPoint = new LogPointImpl(ckpt.oldestBeginLogPoint);
            }
            else
            {
                this.oldestBeginLogPoint.copy(ckpt.oldestBeginLogPoint);
            }
        }
        else
        {
            // The source has no log point here, so this always sets the field to null and drops
            // any log point this checkpoint held.
            this.oldestBeginLogPoint = ckpt.oldestBeginLogPoint;
        }
    }

    /**
     * 获取最新已提交事务的SCN
     * 
     * @return latestCommittedTrxScn
     */
    public long getLatestCommittedTrxScn() {
		return latestCommittedTrxScn;
	}

    /**
     * 设置最新已提交事务的SCN
     * 
     * @param latestCommittedTrxScn
     *            新的 latestCommittedTrxScn
     */
	public void setLatestCommittedTrxScn(long latestCommittedTrxScn) {
		this.latestCommittedTrxScn = latestCommittedTrxScn;
	}

	/**
	 * Returns the held instance itself, so changes a caller makes to it also change this
	 * checkpoint.
	 */
	public LogPointImpl getOldestLogPoint()
    {
        return this.oldestBeginLogPoint;
    }

    public void setOldestLogPoint(LogPointImpl logPoint)
    {
        // Creates an empty log point on first use so the six setters below have a target.
        if (this.oldestBeginLogPoint == null)
        {
            this.oldestBeginLogPoint = new LogPointImpl();
        }
        
        // logPoint must not be null. Only these six fields are taken over, and the caller's object
        // itself is never stored.
        this.oldestBeginLogPoint.setASN(logPoint.getASN());
        this.oldestBeginLogPoint.setBatchOffset(logPoint.getBatchOffset());
        this.oldestBeginLogPoint.setBlockID(logPoint.getBlockID());
        this.oldestBeginLogPoint.setEntryOffset(logPoint.getEntryOffset());
        this.oldestBeginLogPoint.setLfn(logPoint.getLfn());
        this.oldestBeginLogPoint.setRstID(logPoint.getRstID());
    }
    
	public String getRepName() {
		return repName;
	}

	public void setRepName(String repName) {
		this.repName = repName;
	}
}
