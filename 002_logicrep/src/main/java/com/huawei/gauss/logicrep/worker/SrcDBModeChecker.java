/*
 * Runnable that queries the source database's role once a second and updates ZLogCatcherMain's
 * primary flag. The redo dispatcher, replay workers and transaction dispatcher read that flag to
 * pause while the source is standby. A failed check is treated as standby and raises an alarm, and
 * the same alarm is cleared once when the thread starts.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.connectionpool.GSConnectionPools;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.CloseResourceUtil;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrcDBModeChecker implements Runnable {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SrcDBModeChecker.class);

	private static final String CHECK_SQL = "SELECT DATABASE_ROLE FROM SYS.DV_DATABASE";

	private static final int CHECK_PRIMARY_INTERVAL = 1000;

	/**
	 * Only the exact string PRIMARY counts as primary, and any other value means standby. The flag
	 * is changed and logged only on a transition. No returned row is an error, and the pooled
	 * connection, statement and result set are closed in every case.
	 */
	public static void checkSrcDBMode()
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = GSConnectionPools.getInstance().getConnection(
					RepOptions.getSrcDSName());
			if (conn == null) {
				LOGGER.error("failed to get connection to {} when checking db mode",RepOptions.getSrcDSName());
				throw new LogicrepExceptionImpl("failed to get connection to " + RepOptions.getSrcDSName() + " when checking db mode");
			}

			stmt = conn.prepareStatement(CHECK_SQL);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_DBROLE_FAILED
						+ "failed to get source DB mode");
			}

			String mode = rs.getString(1);
			// A null role makes this throw, which run handles like any failed check by switching
			// to standby.
			if (mode.equals("PRIMARY")) {
				if (!ZLogCatcherMain.isPrimary()) {
					LOGGER.info("source DB is PRIMARY now");
					ZLogCatcherMain.setPrimary(true);
				}
			} else if (ZLogCatcherMain.isPrimary()) {
				LOGGER.info("source DB is STANDBY now");
				ZLogCatcherMain.setPrimary(false);
			}

		} finally {
			CloseResourceUtil.closeResultset(rs);
			CloseResourceUtil.closePrepareStmt(stmt);
			CloseResourceUtil.closeConnection(conn);
		}
	}

	@Override
	public void run() {
		LOGGER.info("SrcDBModeChecker started, thread id: {}.",Thread.currentThread().getId());
		AlarmSender.sendClearAlarm(AlarmSender.STANDBY_EVENT_ID, AlarmSender.STANDBY_EVENT_DES);
		// Thread.interrupted clears the flag, and an interrupt during the sleep breaks the loop.
		while (!Thread.interrupted() && !ZLogCatcherMain.isStopped()) {
			try {
				Thread.sleep(CHECK_PRIMARY_INTERVAL);
				checkSrcDBMode();
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				ZLogCatcherMain.setPrimary(false);
				AlarmSender.sendAlarm(AlarmSender.STANDBY_EVENT_ID, AlarmSender.STANDBY_EVENT_DES);
				LOGGER.error("Failed to check source DB mode, set it to STANDBY", e);
			} catch (Throwable e) {
				// Unlike the other exceptions, a Throwable here is only logged and the loop keeps
				// running.
				LOGGER.error(
						"SrcDBMode Checker thread stopped due to Throwable.",e);
			}
		}
		LOGGER.info("source DB mode checker thread stopped");
	}
}
