/*
 * Moves transactions from the head of TrxBuffer into TrxDispatchQueue one at a time in buffer
 * order while the source is primary. Splitter entries are never queued; in single replay mode one
 * blocks until every queued transaction has committed, so later work cannot overtake it. The head
 * is removed only after it has been handled. On any exit other than a reload,
 * ZLogCatcherMain.notifyStop is called.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.buffer.TrxBuffer;
import com.huawei.gauss.logicrep.buffer.TrxDispatchQueue;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrxDispatcher implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(TrxDispatcher.class);

	private TrxBuffer trxBuffer;

	private TrxDispatchQueue trxDispatchQueue;
	
	public TrxDispatcher() {
		this.trxBuffer = TrxBuffer.getInstance();
		this.trxDispatchQueue = TrxDispatchQueue.getInstance();
	}
	
	@Override
	public void run() {
		LOGGER.info("TrxDispatcher started, thread id: {}.",Thread.currentThread().getId());

		TransactionImpl trx;
		AlarmSender.sendClearAlarm(AlarmSender.DISPATCH_EVENT_ID,
				AlarmSender.DISPATCH_EVENT_DES);
		try {
			while (!Thread.currentThread().isInterrupted()
					&& !ZLogCatcherMain.isStopped() && !ZLogCatcherMain.isReloaded()) {
				if (!ZLogCatcherMain.isPrimary()) {
					Thread.sleep(RepOptions.CHECK_PRIMARY_INTERVAL);
					continue;
				}

				// Peeking first, then removing after handling, keeps a transaction in the buffer
				// if queueing it throws.
				trx = trxBuffer.peek();
				if (trx == null) {
					Thread.sleep(10);
					continue;
				}

				if (trx.isSplitter()) {
					// In batch mode a splitter is simply dropped without waiting.
					if (ConfigManager.getReplayMode() == ConfigManager.ReplayMode.REPLAY_MODE_SINGLE) {
						trxDispatchQueue.waitForAllCommitted();
					}
				} else {
					trxDispatchQueue.put(trx);

				}
				trxBuffer.removeHead(trx);
			}
		} catch (InterruptedException e) {
			if (ZLogCatcherMain.isReloaded()) {
				LOGGER.info("reload dynamic: dispatcher thread interrupted, exiting...");
			} else {
				LOGGER.info("dispatcher thread interrupted, exiting...",e);
			}
		} catch (Exception e) {
			if (ZLogCatcherMain.isReloaded()) {
				LOGGER.info("reload dynamic: exception occurred in dispatcher thread, exiting...");
			} else {
			    // The alarm is raised only for failures outside a reload.
			    AlarmSender.sendAlarm(AlarmSender.DISPATCH_EVENT_ID, AlarmSender.DISPATCH_EVENT_DES);
				LOGGER.error(LogicRepErrorCode.ERR_DISPATCHER_THREAD_EXCEPTION+
						"exception occurred in dispatcher thread, exiting...",e);
			}
		} catch (Throwable e) {
			LOGGER.error("trx dispatcher thread stopped due to Throwable.",e);
		}

		// stop ZLogCatcher when dispatcher stopped
		if (!ZLogCatcherMain.isReloaded()) {
			ZLogCatcherMain.notifyStop();

		}
		LOGGER.info("dispatcher thread stopped");
	}
}
