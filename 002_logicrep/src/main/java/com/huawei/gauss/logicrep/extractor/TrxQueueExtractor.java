/*
 * Supplies transactions by delegating to the shared TrxDispatchQueue instance: extract() takes one
 * transaction, and extract(mode, timeout) takes a list under the given replay mode and timeout.
 */
package com.huawei.gauss.logicrep.extractor;

import com.huawei.gauss.logicrep.buffer.TrxDispatchQueue;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.sdk.Transaction;

import java.util.List;

/**
 * Transaction queue Extractor
 */
public class TrxQueueExtractor implements Extractor {
    @Override
    public Transaction extract() throws Exception {
        return TrxDispatchQueue.getInstance().take();
    }

    @Override
    public List<Transaction> extract(ConfigManager.ReplayMode mode, long timeout) throws Exception {
        return TrxDispatchQueue.getInstance().take(mode, timeout);
    }
}
