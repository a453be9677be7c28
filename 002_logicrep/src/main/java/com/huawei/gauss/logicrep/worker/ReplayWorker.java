/*
 * Runnable that repeatedly pulls a batch of transactions from a TrxQueueExtractor and hands it to
 * a Replayer loaded by class name from configuration. After a successful replay it marks each
 * transaction committed and removes its begin entry from CheckPointManager. The batch is kept in
 * trxList across loop rounds, so a replay that returns false retries the same batch instead of
 * extracting a new one. init must run before run. When the loop ends, processThreadEnd exits the
 * replayer.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.buffer.TrxDispatchQueue;
import com.huawei.gauss.logicrep.context.LogicRepContextImpl;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.extractor.Extractor;
import com.huawei.gauss.logicrep.extractor.TrxQueueExtractor;
import com.huawei.gauss.logicrep.logiclog.LogEntryBeginImpl;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.LogicRepStat;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.sdk.Replayer;
import com.huawei.gauss.logicrep.sdk.Transaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayWorker implements Runnable {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReplayWorker.class);
	private long tid;
	/**
	 * Counts non-empty batches handed to the replayer, including attempts that returned false, not
	 * individual transactions.
	 */
	private long execTrxCount;
	private Extractor extractor;
	private Replayer replayer;
	/**
	 * Pending batch; null means the next round extracts a fresh one.
	 */
	private List<Transaction> trxList = null;

	public long getTid() {
		return tid;
	}

	public long getExecTrxCount() {
		return execTrxCount;
	}

	@Override
	public void run() {
		tid = Thread.currentThread().getId();
		while (!Thread.currentThread().isInterrupted()
				&& !ZLogCatcherMain.isStopped() && !ZLogCatcherMain.isReloaded()) {
			try {
				LOGGER.debug("REPLAYER TAKE BEFORE: ");
				// True means there is nothing to commit this round (standby source, empty batch or
				// failed replay), so doAfterReplay is skipped.
				if (replayWork()) {
					continue;
				}
				doAfterReplay();

			} catch (InterruptedException exc) {
				processException(exc);
				break;
			} catch (Exception exc) {
				processException(exc);
				break;
			} catch (Throwable throwable) {
				// A Throwable ends the loop without going through processException.
				LOGGER.error(
						"Replay worker thread stopped due to Throwable.",
						throwable);
				break;
			}
		}
		processThreadEnd();
	}

	/**
	 * Both branches exit the replayer, but only outside a reload is ZLogCatcherMain.notifyStop
	 * called, since during a reload ReplayWorkerPool.getNewInstance shuts the workers down and
	 * replaces the pool.
	 */
	private void processThreadEnd() {
		// stop ZLogCatcher when replay worker stopped
		if (!ZLogCatcherMain.isReloaded()) {
			try {
				replayer.exit();

			} catch (Exception e) {
				LOGGER.error(
						"sleep failed or replayer exit failed in replay worker thread. thread id ={}.", tid,
						e);
			}
			ZLogCatcherMain.notifyStop();
		} else {
			try {
				replayer.exit();

			} catch (Exception e) {
				LOGGER.error(
						"repalyer exit failed in replay worker thread. thread id ={}.", tid,
						e);
			}
		}
	}

	private void processException(Exception exception) {
		if (ZLogCatcherMain.isReloaded()) {
			LOGGER.warn(
					"reload dynamic: replay worker thread is exiting., thread id ={}.",tid,
					exception);
		} else {
			LOGGER.warn("replay worker thread is exiting..., thread id ={}.",tid,
					exception);
		}
	}

	private boolean replayWork() throws Exception {
		if (!ZLogCatcherMain.isPrimary()) {
			Thread.sleep(RepOptions.CHECK_PRIMARY_INTERVAL);
			return true;
		}
		if (trxList == null) {
			trxList = extractor.extract(ConfigManager.getReplayMode(),
					ConfigManager.getReplayBatchlingerMs());
		}

		// An empty batch is dropped so the next round extracts again rather than replaying
		// nothing.
		if (trxList.size() == 0) {
			trxList = null;
			return true;
		}
		LOGGER.debug("REPLAYER TAKE AFTER: ");
		execTrxCount++;

		if (!replayer.replay(trxList)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Each transaction's first entry is cast to a begin entry, and the dispatch queue is signalled
	 * once per transaction. The list is then cleared and released so replayWork extracts the next
	 * batch.
	 */
	private void doAfterReplay() throws Exception {
		TransactionImpl trx;
		TrxDispatchQueue trxDispatchQueue = TrxDispatchQueue.getInstance();
		for (Transaction transaction : trxList) {
			trx = (TransactionImpl) transaction;
			CheckPointManager.removeBegin((LogEntryBeginImpl) trx.getEntries()
					.get(0));
			trx.setStatus(TransactionImpl.TRANSACTION_COMMITTED);
			trxDispatchQueue.commitSignal();
			LogicRepStat.incTrxCommitted();
		}
		trxList.clear();
		trxList = null;

	}

	/**
	 * Any failure, including a missing class loader or an unknown class name, is rethrown wrapped
	 * with ERR_INIT_REPLAYER_FAILED.
	 */
	public void init() throws LogicrepExceptionImpl {
		try {
			String className = ConfigManager.getString("replayer.class");
			extractor = new TrxQueueExtractor();

			ClassLoader loader = Replayer.class.getClassLoader();
			if (loader != null) {
				Class<?> repClass = loader.loadClass(className);
				replayer = (Replayer) repClass.newInstance();
				replayer.configure(LogicRepContextImpl.getInstance());
				replayer.init();
			} else {
				throw new LogicrepExceptionImpl(
						"init replayWorker failed, get classloader failed.");
			}
		} catch (Exception e) {
			throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_INIT_REPLAYER_FAILED
					+ "init replayWorker failed.", e);
		}
	}
}
