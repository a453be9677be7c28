/*
 * Writes alarm and clear-alarm records as pipe-separated lines to the logger named "alarm". Each
 * record carries a timestamp, an event ID, an alarm name, the fixed module text "Logic
 * Replication", the local IP, the replication instance name and a trailing flag. The flag is "1"
 * when an alarm is raised and "2" when it is cleared. The public constants group each failure as a
 * description, a suggested solution and an event ID. The instance name is read once, when the
 * class is first initialized.
 */
package com.huawei.gauss.logicrep.om;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmSender
{
    /**
     * These two labels carry their own "name: " prefix, as the *_SOLUTION texts do, while the
     * *_DES texts are bare phrases.
     */
    public static final String EVENT_TITLE = "event_title: Abnormal Logic Replication Process";
    public static final String INSTANCE_TYPE = "instance_type: DN";

    // Main event
    public static final String MAIN_EVENT_DES = "Main thread aborted";
    public static final String MAIN_EVENT_SOLUTION
            = "event_solution: Check ZLogCatcher run and audit logs, fix errors and start ZLogCatcher again.";
    /**
     * Event IDs share the prefix 10200210 and number the events 01 to 11 in the order they are
     * declared here.
     */
    public static final String MAIN_EVENT_ID = "1020021001";

    // write checkpoint event
    public static final String CHECKPOINT_EVENT_DES = "Write checkpoint failed";
    public static final String CHECKPOINT_EVENT_SOLUTION
            = "event_solution: Check source database[zenithdb] status, and ZLogCatcher run logs for more information.";
    public static final String CHECKPOINT_EVENT_ID = "1020021002";

    // check point mgr event
    public static final String CHECKPOINTMGR_EVENT_DES = "Write checkpoint thread aborted";
    public static final String CHECKPOINTMGR_EVENT_SOLUTION
            = "event_solution: Check ZLogCatcher run logs, fix errors and start ZLogCatcher again.";
    public static final String CHECKPOINTMGR_EVENT_ID = "1020021003";

    // log catcher event
    public static final String LOGCATCHER_EVENT_DES = "LogCatcher thread aborted";
    public static final String LOGCATCHER_EVENT_SOLUTION
            = "event_solution: Check ZLogCatcher run logs, fix errors and start ZLogCatcher again.";
    public static final String LOGCATCHER_EVENT_ID = "1020021004";

    // replayer event
    public static final String REPLAYER_EVENT_DES = "Replayer thread aborted";
    public static final String REPLAYER_EVENT_SOLUTION
            = "event_solution: Check ZLogCatcher run and audit logs, fix errors and start ZLogCatcher again.";
    public static final String REPLAYER_EVENT_ID = "1020021005";

    // standby event
    public static final String STANDBY_EVENT_DES = "Switch primary to standby";
    public static final String STANDBY_EVENT_SOLUTION
            = "event_solution: Check whether source DB is normal, and also ZLogCatcher run logs for more information.";
    public static final String STANDBY_EVENT_ID = "1020021006";

    // dispatch event
    public static final String DISPATCH_EVENT_DES = "Transaction dispatch thread aborted";
    public static final String DISPATCH_EVENT_SOLUTION
            = "event_solution: Check ZLogCatcher run logs, fix errors and start ZLogCatcher again.";
    public static final String DISPATCH_EVENT_ID = "1020021007";

    // dest database exception event
    public static final String DEST_DATABASE_EVENT_DES = "Destination database exception";
    public static final String DEST_DATABASE_EVENT_SOLUTION
            = "event_solution: Check ZLogCatcher run logs, fix errors and start ZLogCatcher again.";
    public static final String DEST_DATABASE_EVENT_ID = "1020021008";

    // archive log not found event
    public static final String ARCHIVE_LOG_NOT_FOUND_EVENT_DES = "Archive log may be cleaned";
    public static final String ARCHIVE_LOG_NOT_FOUND_EVENT_SOLUTION
            = "event_solution: if archive logs are deleted, need to Reassign starting point and start ZLogCatcher again.";
    public static final String ARCHIVE_LOG_NOT_FOUND_EVENT_ID = "1020021009";

    // failover
    public static final String FAILOVER_EVENT_DES = "Database failover exception";
    public static final String FAILOVER_EVENT_SOLUTION
            = "event_solution: if the archive log files of the master and standby are inconsistent, need to Reassign starting point and start ZLogCatcher again.";
    public static final String FAILOVER_EVENT_ID = "1020021010";

    // ssl certificate expired event
    public static final String SSL_CERTIFICATE_EXPIRED_EVENT_DES = "SSL CERTIFICATE EXPIRED";
    public static final String SSL_CERTIFICATE_EXPIRED_EVENT_SOLUTION
            = "event_solution: If the certificate is about to expire, please regenerate a new certificate in time and use the new certificate";
    public static final String SSL_CERTIFICATE_EXPIRED_EVENT_ID = "1020021011";

    /**
     * Named "alarm" rather than after the class, so the logging configuration can send alarm lines
     * to an output of their own.
     */
    private static final Logger LOGGERALARM = LoggerFactory.getLogger("alarm");

    /**
     * Read once when the class is initialized, so RepOptions must already hold the replication
     * name before AlarmSender is first touched; later changes are not picked up.
     */
    private static String instanceName = "";

    /**
     * Only static methods are offered, so no instances are created.
     */
    private AlarmSender() {
    }

    static {
        instanceName = RepOptions.getRepName();
    }

    /**
     * Raises an alarm; the record ends with the flag "1".
     */
    public static void sendAlarm(String eventId, String alarmName) {
        String key = "1";
        sendAlarm(eventId, alarmName, key);
    }

    /**
     * The line takes the form <time>|1020021001|Main thread aborted|Logic
     * Replication|<ip>|<instance>|1 when called with MAIN_EVENT_ID, MAIN_EVENT_DES and key "1".
     */
    private static void sendAlarm(String eventId, String alarmName, String key) {
        StringBuilder alarmLine = new StringBuilder();
        Date date = new Date();
        String strDateFormat = "yyyy-MM-dd HH:mm:ss";
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // alarms may come from several threads; it uses the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

        alarmLine.append(sdf.format(date)).append('|').append(eventId).append('|').append(alarmName).append('|')
                .append("Logic Replication").append('|').append(RepOptions.getLocalIp()).append('|')
                .append(instanceName).append('|').append(key);
        // Logged at info level, so the alarm logger must be enabled at info or lower for any alarm
        // to appear.
        LOGGERALARM.info(alarmLine.toString());
    }

    /**
     * Writes the same fields as sendAlarm; only the final flag differs, "2" instead of "1", so a
     * cleared record can be matched to its raised one by event ID and name.
     */
    public static void sendClearAlarm(String eventId, String alarmName) {
        String key = "2";
        sendAlarm(eventId, alarmName, key);
    }
}
