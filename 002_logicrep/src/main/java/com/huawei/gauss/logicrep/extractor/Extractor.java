package com.huawei.gauss.logicrep.extractor;

import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.sdk.Transaction;

import java.util.List;

/**
 * Extract interface
 */
public interface Extractor {
    /**
     * Interface function for extracting a transaction from the database
     *
     * @return the transaction extracted from database
     * @throws Exception if an internal error occurs extract the transaction from the database
     */
    Transaction extract() throws Exception;

    /**
     * Interface function for extracting transactions from the database
     *
     * @param mode replay mode
     * @param timeout timeout of the extraction
     * @return the transactions extracted from database
     * @throws Exception if an internal error occurs extract the transactions from the database
     */
    List<Transaction> extract(ConfigManager.ReplayMode mode, long timeout) throws Exception;
}
