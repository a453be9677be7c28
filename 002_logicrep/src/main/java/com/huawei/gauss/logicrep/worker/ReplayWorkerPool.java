/*
 * Process-wide singleton that runs the configured number of ReplayWorker threads on a fixed pool
 * of daemon threads and can tear them down. getNewInstance serves a dynamic reload. It sets the
 * reloaded flag so workers exit without stopping the whole process, shuts the pool down, waits up
 * to 5 seconds, clears the flag and the worker stats, and swaps in a new instance. The caller must
 * still call init on that instance to start workers. executorService is static, so the old and new
 * instances share it until init replaces it.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.LogicRepStat;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayWorkerPool {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReplayWorkerPool.class);
	private static volatile ReplayWorkerPool instance = null;
	private static ExecutorService executorService;
	/**
	 * Monitor for the double-checked locking in getInstance and getNewInstance.
	 */
	private static byte[] lock = new byte[0];
	/**
	 * Defaults to 1000; here it is only stored and returned.
	 */
	private volatile int replayDelayMs = 1000;

	private ReplayWorkerPool() {

	}

	public static ReplayWorkerPool getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ReplayWorkerPool();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null when no instance has been created yet.
	 */
	public static ReplayWorkerPool getNewInstance() {
		if (instance != null) {
			synchronized (lock) {
				if (instance != null) {
					ZLogCatcherMain.setReloaded(true);
					instance.interrupt();
					instance.join();
					ZLogCatcherMain.setReloaded(false);

					LogicRepStat.clearReplayWorker();

					instance = new ReplayWorkerPool();
				}
			}
		}
		return instance;
	}

	public void setReplayDelayMs(int replayDelayMs) {
		this.replayDelayMs = replayDelayMs;
	}

	public int getReplayDelayMs() {
		return this.replayDelayMs;
	}

	/**
	 * More than one thread in batch mode is rejected, since parallel workers could not keep a
	 * batch in order. Each worker is initialised before it is submitted, so an init failure throws
	 * before that worker starts.
	 */
	public void init() throws LogicrepExceptionImpl {
		int replayThreadsCount = ConfigManager.getReplayerThreadNum();

		if (replayThreadsCount > 1
				&& ConfigManager.getReplayMode() == ConfigManager.ReplayMode.REPLAY_MODE_BATCH) {
			LOGGER.error(
					"{} replayer.thread.number can't be greater than 1 when replay.mode set to batch. Otherwise, the order of transactions in one batch can't be guaranteed.",
					LogicRepErrorCode.ERR_REPLAYER_THREAD_NUMBER_INVALID);
			throw new LogicrepExceptionImpl(
					LogicRepErrorCode.ERR_REPLAYER_THREAD_NUMBER_INVALID
							+ "replayer.thread.number can't be greater than 1 when replay.mode is set to batch.");
		}
		executorService = Executors.newFixedThreadPool(replayThreadsCount,
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable,
								"com.huawei.logicrep.replaywork");
						// Daemon threads do not keep the JVM alive on their own.
						thread.setDaemon(true);
						return thread;
					}
				});

		ReplayWorker worker;

		for (int i = 0; i < replayThreadsCount; i++) {
			worker = new ReplayWorker();
			worker.init();
			executorService.execute(worker);
			LogicRepStat.addReplayWorker(worker);
		}
	}

	public void interrupt() {
		if (executorService != null) {
			// shutdownNow interrupts the running workers, and their loops stop on the interrupt.
			executorService.shutdownNow();
		}
	}

	public void join() {
		try {
			if (executorService != null) {
				// Waits at most 5000 ms and ignores the result, so join can return while workers
				// are still running.
				executorService.awaitTermination(5000, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			LOGGER.info("Replayer worker pool interrupted.",e);
		}
	}
}
