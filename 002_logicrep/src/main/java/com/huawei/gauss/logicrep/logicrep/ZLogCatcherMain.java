/*
 * Starts the log replication process from the command line and owns its shutdown. main parses
 * options first, because -q ends the run early and -g (generate metadata) ends it after the
 * metadata cache is built. Otherwise it creates buffers, clears the checkpoint if asked and starts
 * the daemon worker threads, then polls the stop flag until notifyStop or an interrupt ends the
 * wait. The static flags and thread handles are shared with other threads through the public
 * accessors. clear and restartBufferThreads are meant to be used as a pair, tearing down and
 * rebuilding the capture, dispatch and replay threads when configuration is reloaded.
 */
package com.huawei.gauss.logicrep.logicrep;

import com.huawei.gauss.logicrep.buffer.LogEntryBuffer;
import com.huawei.gauss.logicrep.buffer.TrxBuffer;
import com.huawei.gauss.logicrep.buffer.TrxDispatchQueue;
import com.huawei.gauss.logicrep.connectionpool.DSTConnectionPools;
import com.huawei.gauss.logicrep.connectionpool.GSConnectionPools;
import com.huawei.gauss.logicrep.context.LogicRepContextImpl;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.metadatacache.MetaDataFileParser;
import com.huawei.gauss.logicrep.metadatacache.MetadataCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.ModelMappingManager;
import com.huawei.gauss.logicrep.metadatacache.SrcDatasourceReader;
import com.huawei.gauss.logicrep.om.Aes256Algorithm;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.CheckPoint;
import com.huawei.gauss.logicrep.om.CkptAccessor;
import com.huawei.gauss.logicrep.om.CkptAccessor4DB;
import com.huawei.gauss.logicrep.om.CommandUtil;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.LogicRepStat;
import com.huawei.gauss.logicrep.om.OptionUtil;
import com.huawei.gauss.logicrep.om.ParseUtil;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.om.StringUtil;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.worker.CertChecker;
import com.huawei.gauss.logicrep.worker.CheckPointManager;
import com.huawei.gauss.logicrep.worker.ConfDynamicLoader;
import com.huawei.gauss.logicrep.worker.LogCatcher;
import com.huawei.gauss.logicrep.worker.PerfMonitor;
import com.huawei.gauss.logicrep.worker.ReplayWorkerPool;
import com.huawei.gauss.logicrep.worker.SrcDBModeChecker;
import com.huawei.gauss.logicrep.worker.TrxDispatcher;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动入口，读取配置，新建需要的线程，启动需要的handler，等待停止，清理环境
 *
 */
public class ZLogCatcherMain {
    /**
     * 文件路径正则表达式
     */
    public static final String FILEPATH_PATTERN = "^[a-zA-Z0-9_\\-\\\\/.:]+$";
    private static final Logger LOGGER = LoggerFactory.getLogger(ZLogCatcherMain.class);
    private static final int SLEEP_TEN_SECOND = 10000;
    /**
     * Written through setPrimary and read through isPrimary, possibly from other threads, so it is
     * volatile; nothing in this class reads it.
     */
    private static volatile boolean isPrimary = false;
    /**
     * Set only by queryckpt on the main thread and read by main right after readOptions, so it
     * needs no volatile.
     */
    private static boolean isQuery = false;

    private static Thread dispatcherThread;
    private static Thread confReLoaderThread;
    private static Thread logCatcherThread;
    private static Thread ckptWriterThread;
    private static Thread dbModeCheckerThread;
    private static Thread perMonitorThread;
    private static Thread certCheckerThread;

    /**
     * Read by the main polling loop and by other threads through isStopped; volatile so a
     * notifyStop from any thread is seen on the loop's next check.
     */
    private static volatile boolean isStopped = false;

    /**
     * True only while clear is tearing down the worker threads; it stays true if clear is
     * interrupted before it resets it.
     */
    private static volatile boolean isReloaded = false;

    /**
     * The setup order matters: configuration comes first because the destination type, pools and
     * cipher all read it, and the start log point, DB time and time zone are read after the
     * connection pools exist. postProcess runs on every path that reaches the end, including the
     * -g early return and any exception, but not the -q return.
     */
    public static void main(String[] args) {
        try {
            getJarPath();
            readOptions(args);
            // 查询ckpt，需要提前退出，
            if (isQuery) {
                // queryckpt has already printed the checkpoint, and the method returns without
                // running postProcess.
                return;
            }
            initConfigFile(); // init config before all modules
            initDstByType();
            initGSConnectionPools();
            initStartLogPoint();
            initDBTime();
            initDBTimeZone();
            initMetadataCache(RepOptions.getRepName());
            // 初始化字符传类型
            initCharset();
            // 初始化LogicRepContextImpl
            LogicRepContextImpl.getInstance().init();
            // 生成元数据
            if (RepOptions.isGenMetadata()) {
                generateMetadata();
                // Generation mode stops here, before any buffer or thread exists, and falls
                // through to postProcess.
                return;
            }
            initBuffer();
            checkSrcDBMode();
            initCheckPoint();
            initThread();
            LOGGER.info("program inited successfully.");
            // The worker threads are daemons, so this loop is what keeps the process alive; it
            // wakes every ten seconds to check the stop flag.
            while (!Thread.currentThread().isInterrupted() && !isStopped()) {
                try {
                    Thread.sleep(SLEEP_TEN_SECOND);
                } catch (InterruptedException e) {
                    LOGGER.info("main thread interrupted, exiting...");
                    break;
                }
            }
        } catch (Exception e) {
            // Any startup or runtime failure raises an alarm, and cleanup still runs below.
            LOGGER.error("Logicrep main exception.", e);
            AlarmSender.sendAlarm(AlarmSender.MAIN_EVENT_ID, AlarmSender.MAIN_EVENT_DES);
        }

        postProcess();
    }

    private static void initCharset() throws LogicrepExceptionImpl {
        SrcDatasourceReader.getSrcDBCharset();
    }

    private static void postProcess() {
        // The hook runs only when the JVM shuts down: it interrupts the matching threads first and
        // then joins them, so each gets its interrupt before the hook blocks on any one join.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                LOGGER.info("Interrupting threads");
                Set<Thread> runningThreads = Thread.getAllStackTraces().keySet();
                threadsInterrupt(runningThreads);
                threadsWaiting(runningThreads);
                LOGGER.info("Shutdown finished");
            }
        });

        // Sets the stop flag and interrupts the dispatcher and the replay pool; the hook
        // registered above is not invoked by this call.
        exit();
        LOGGER.info("program exited successfully");
    }

    private static void threadsWaiting(Set<Thread> runningThreads) {
        for (Thread th : runningThreads) {
            try {
                threadWaiting(th);
            } catch (InterruptedException ex) {
                LOGGER.info("Shutdown interrupted");
            }
        }
    }

    private static void threadWaiting(Thread th) throws InterruptedException {
        // Skips the hook's own thread, daemon threads and any thread whose interrupt flag is not
        // set at the time of the check.
        if (th != Thread.currentThread() && !th.isDaemon() && th.isInterrupted()) {
            LOGGER.info("Waiting {} termination", th.getName());
            th.join();
        }
    }

    /**
     * Interrupts each non-daemon thread, other than the calling one, whose class name (not thread
     * name) starts with the given prefix.
     */
    private static void threadsInterrupt(Set<Thread> runningThreads) {
        for (Thread th : runningThreads) {
            if (th != Thread.currentThread() && !th.isDaemon() && th.getClass().getName().startsWith("com.huawei.logicrep")) {
                LOGGER.info("Interrupting {} termination", th.getClass());
                th.interrupt();
            }
        }
    }

    /**
     * 获取jar包绝对路径
     *
     * @throws LogicrepExceptionImpl
     */
    public static void getJarPath() throws LogicrepExceptionImpl {
        // On Windows the working directory is taken as the jar path; elsewhere the path comes from
        // the location of this class's code source.
        String osType = System.getProperty("os.name");// 获取操作系统类型
        if (!StringUtil.isBlank(osType) && osType.startsWith("Win")) {
            RepOptions.setJarPath(System.getProperty("user.dir"));
        } else {
            try {
                String path = ZLogCatcherMain.class.getProtectionDomain()
                        .getCodeSource().getLocation().getFile();
                // The location is URL-encoded, so escapes such as %20 are decoded before
                // splitting. Example: /opt/app/lib/rep.jar gives /opt/app/lib.
                path = URLDecoder.decode(path, "UTF-8");
                // If the path has no separator, lastIndex is -1 and substring throws; the catch
                // below turns that into the jar-path error code.
                int lastIndex = path.lastIndexOf(File.separator);
                RepOptions.setJarPath(path.substring(0, lastIndex));
            } catch (Exception e) {
                LOGGER.error("{} get jar path failed.", LogicRepErrorCode.ERR_GET_JARPATH_FAILED, e);
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_JARPATH_FAILED + "get jar path failed.");
            }
        }
    }

    /**
     * 读取启动命令
     *
     * @param args
     * @throws Exception
     */
    public static void readOptions(final String[] args) throws Exception {
        // -n is mandatory; -q returns right after printing, before any other option is applied; -c
        // requires -a; -m wins over -g when both are given.
        OptionUtil options = new OptionUtil();
        addOption(options);
        ParseUtil parse = new ParseUtil();
        CommandUtil cmd = parse.parse(options, args);
        // 复制名参数是必须的
        if (!cmd.hasCommandOption("n")) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_COMMANDLINE_PARAMETER_N_MISSED
                    + "Please input parameters with mandatory option '-n repName'");
        }

        String osType = System.getProperty("os.name"); // 获取操作系统类型
        if (!StringUtil.isBlank(osType) && osType.startsWith("Win")) {
            String nParam = cmd.getCommandOptionValue("n").toUpperCase(Locale.ENGLISH);
            RepOptions.setRepName(nParam);
        } else {
            // The name is upper-cased with the ENGLISH locale so the result does not depend on the
            // default locale.
            String nParam = cmd.getCommandOptionValue("n").toUpperCase(Locale.ENGLISH);
            // 去掉末尾4个字符
            String repName = nParam.substring(0, nParam.length() - 4);
            RepOptions.setRepName(repName);
        }

        // 查询当前点
        if (cmd.hasCommandOption("q")) {
            // queryckpt sets isQuery, so main returns as soon as this method does.
            queryckpt();
            return;
        }

        if (cmd.hasCommandOption("c")) {
            RepOptions.setClearCkpt(true);

            // 不可缺少逻辑日志位置
            if (!cmd.hasCommandOption("a")) {
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_COMMANDLINE_PARAMETER_A_MISSED
                        + "-c can not be used without -a");
            }
        }

        optionSetLogPoint(cmd);

        if (cmd.hasCommandOption("u")) {
            // The value must be a decimal long, or parseLong throws NumberFormatException and
            // startup aborts.
            RepOptions.setSkipUsrId(Long.parseLong(cmd.getCommandOptionValue("u")));
        }
        if (cmd.hasCommandOption("t")) {
            RepOptions.setSkipTblId(Long.parseLong(cmd.getCommandOptionValue("t")));
        }
        if (cmd.hasCommandOption("d")) {
            String confPath = cmd.getCommandOptionValue("d");
            // Rejects null and invalid paths but accepts an empty string, which is then stored as
            // the config path.
            validPath(confPath);
            RepOptions.setConfPath(confPath);
        }
        optionLoadOrGenMetadata(cmd);
    }

    private static void optionLoadOrGenMetadata(CommandUtil cmd) {
        // Only one of the two modes is set; with both flags present, loading from the file is
        // chosen.
        if (cmd.hasCommandOption("m")) {
            RepOptions.setLoadMetadataFromFile(true);
            RepOptions.setMetaDataFile(cmd.getCommandOptionValue("m"));
        } else if (cmd.hasCommandOption("g")) {
            RepOptions.setGenMetadata(true);
            RepOptions.setMetaDataFile(cmd.getCommandOptionValue("g"));
        }
    }

    private static void optionSetLogPoint(CommandUtil cmd) {
        if (cmd.hasCommandOption("a")) {
            RepOptions.setFromArchive(true);
            // Marking fromArchive makes initStartLogPoint keep this command-line point instead of
            // asking the source DB.
            RepOptions.setStartLogPoint(RepOptions.parseLogPoint(cmd.getCommandOptionValue("a")));
        }
    }

    /**
     * 定义命令行选项
     *
     * @param options
     */
    private static void addOption(OptionUtil options) {
        // The boolean tells the parser whether the option takes a value: n, d, a, u, t, m and g
        // do, while c and q are plain flags.
        options.addOption(new OptionUtil("n", true))
                .addOption(new OptionUtil("c", false))
                .addOption(new OptionUtil("d", true))
                .addOption(new OptionUtil("a", true))
                .addOption(new OptionUtil("q", false))
                .addOption(new OptionUtil("u", true))
                .addOption(new OptionUtil("t", true))
                // 从文件加载元数据
                .addOption(new OptionUtil("m", true))
                // 生成元数据
                .addOption(new OptionUtil("g", true));
    }

    /**
     * 确定开始点：命令行已指定则以其为准，否则从源库获取
     *
     * @throws Exception
     */
    public static void initStartLogPoint() throws Exception {
        // fromArchive is true here only when -a was given, so a command-line point always wins.
        if (RepOptions.isFromArchive()) {
            return;
        }
        // The flag is set before the lookup, so a later caller skips the lookup even if this call
        // throws.
        RepOptions.setFromArchive(true);
        RepOptions.setStartLogPoint(SrcDatasourceReader.getStartLogPoint());
        if (RepOptions.getStartLogPoint() == null) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_START_LOGPOINT_FAILED
                    + "failed to get start logpoint from source DB.");
        }
        LogPointImpl logPointImpl = RepOptions.getStartLogPoint();
        LOGGER.info("start log point read from source DB: rst={}, asn={}, block id={}, entry offset={}, lfn={}",
                logPointImpl.getRstID(), logPointImpl.getASN(), logPointImpl.getBlockID(),
                logPointImpl.getEntryOffset(), logPointImpl.getLfn());
    }

    public static void initDBTime() throws Exception {
        RepOptions.setDbInitTime(SrcDatasourceReader.getDBInitTime());
    }

    /**
     * 清除ckpt
     *
     * @throws Exception
     */
    public static void initCheckPoint() throws Exception {
        // Does nothing unless -c was given; readOptions has already required -a with it, so
        // replication restarts from a known point.
        if (!RepOptions.isClearCkpt()) {
            return;
        }
        CkptAccessor accessor = null;
        try {
            accessor = CkptAccessor4DB.getAccessor();
            accessor.clear();
        } catch (IOException e) {
            LOGGER.error("{} failed to clear checkpoint", LogicRepErrorCode.ERR_REPPROGRESS_CLEAR_EXCEPTION,
                    e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_REPPROGRESS_CLEAR_EXCEPTION
                    + "failed to do checkpoint cleanup, which is specified by '-c' option. Please find more information in log");
        } finally {
            if (accessor != null) {
                accessor.close();
            }
        }
    }

    /**
     * 检查源库模式
     */
    public static void checkSrcDBMode() throws Exception {
        SrcDBModeChecker.checkSrcDBMode();
    }

    public static void initConfigFile() throws Exception {
        // The configuration manager is initialised first, ahead of the datasource cache, model
        // mapping and AES-256 cipher.
        ConfigManager.init();
        DatasourceInfoCache.getInstance().init();
        ModelMappingManager.getInstance().init();
        Aes256Algorithm.getInstance().init();
    }

    private static void initDstByType() throws Exception {
        // The destination type is compared case-insensitively with a single literal; a missing
        // ds.type value would make equalsIgnoreCase throw a NullPointerException.
        boolean isKafkaType = DatasourceInfoCache.getInstance().getDstDatasourceInfo()
                .getString("ds.type").equalsIgnoreCase("kafka");
        RepOptions.setKafkaType(isKafkaType);
        // Destination connection pools are created only for other types; the matching type needs
        // no pool.
        if (!isKafkaType) {
            initDstConnectionPools();
        }
    }

    public static void initDstConnectionPools() throws Exception {
        DSTConnectionPools.getInstance().createDatasource();
    }

    public static void initGSConnectionPools() throws Exception {
        GSConnectionPools.getInstance().createConnPools();
    }

    public static void initMetadataCache(String repName) throws Exception {
        try {
            // Only LogicrepExceptionImpl is rewrapped with the replication name; other exceptions
            // reach main as they are.
            MetadataManager.getInstance().initMetadataCache(repName);
        } catch (LogicrepExceptionImpl e) {
            LOGGER.error("failed to initialize metadata cache for {}.", repName, e);
            throw new LogicrepExceptionImpl("failed to get metadata from source datasource, replication name="
                    + repName + ", process exiting. Please find more information in log");
        }
    }

    public static void initBuffer() throws Exception {
        // The dispatch queue, transaction buffer and log-entry buffer are initialised here, before
        // the threads in initThread start and use them.
        TrxDispatchQueue.getInstance().init();
        TrxBuffer.getInstance().init();
        LogEntryBuffer.getInstance().init();
    }

    public static void initThread() throws Exception {
        // All threads are daemons, so none of them keeps the JVM alive once main returns. Each
        // runnable that has an init method is initialised before its thread starts, so a failing
        // init aborts startup before that thread exists.
        SrcDBModeChecker checker = new SrcDBModeChecker();
        dbModeCheckerThread = new Thread(checker);
        dbModeCheckerThread.setName("com.huawei.logicrep.dbModeCheckerThread");
        dbModeCheckerThread.setDaemon(true);
        dbModeCheckerThread.start();

        // 启动检查点持久化线程
        CheckPointManager ckptMgr = new CheckPointManager();
        ckptMgr.init();
        ckptWriterThread = new Thread(ckptMgr);
        ckptWriterThread.setName("com.huawei.logicrep.ckptWriterThread");
        ckptWriterThread.setDaemon(true);
        ckptWriterThread.start();

        // 启动事务分发线程
        TrxDispatcher trxDispatcher = new TrxDispatcher();
        dispatcherThread = new Thread(trxDispatcher);
        dispatcherThread.setName("com.huawei.logicrep.dispatcherThread");
        dispatcherThread.setDaemon(true);
        dispatcherThread.start();

        // 初始化重放线程池，在分发线程之后
        ReplayWorkerPool.getInstance().init();

        // 启动配置动态加载线程
        ConfDynamicLoader confDynamicLoader = new ConfDynamicLoader();
        confDynamicLoader.init();
        confReLoaderThread = new Thread(confDynamicLoader);
        confReLoaderThread.setName("com.huawei.logicrep.confReLoaderThread");
        confReLoaderThread.setDaemon(true);
        confReLoaderThread.start();

        // 启动日志拉取线程
        LogCatcher logCatcher = new LogCatcher();
        logCatcher.init();
        logCatcherThread = new Thread(logCatcher);
        logCatcherThread.setName("com.huawei.logicrep.logCatcherThread");
        logCatcherThread.setDaemon(true);
        logCatcherThread.start();

        // 证书检查线程
        certCheckerThread = new Thread(new CertChecker());
        certCheckerThread.setName("com.huawei.logicrep.certCheckerThread");
        certCheckerThread.setDaemon(true);
        certCheckerThread.start();

        // 性能监测线程
        perMonitorThread = new Thread(new PerfMonitor());
        perMonitorThread.setName("com.huawei.logicrep.perMonitorThread");
        perMonitorThread.setDaemon(true);
        perMonitorThread.start();

    }

    /**
     * Only the dispatcher and replay pool are interrupted; the other threads are daemons and end
     * with the JVM. The thread may still be null if startup failed before initThread, hence the
     * check.
     */
    public static void exit() {
        notifyStop();

        if (dispatcherThread != null) {
            dispatcherThread.interrupt();
        }
        ReplayWorkerPool replayWorkerPool = ReplayWorkerPool.getInstance();
        if (replayWorkerPool != null) {
            replayWorkerPool.interrupt();
        }
    }

    public static void notifyStop() {
        isStopped = true;
    }

    /**
     * Builds only configuration, the destination pools and the source pools, which is enough to
     * read the checkpoint. Failures are logged rather than thrown, and isQuery is set in finally,
     * so main always exits after a query.
     */
    private static void queryckpt() throws Exception {
        initConfigFile();
        initDstByType();
        initGSConnectionPools();

        CkptAccessor ckptAccessor = null;
        try {
            ckptAccessor = CkptAccessor4DB.getAccessor();
            CheckPoint ckpt = ckptAccessor.get();
            // With no checkpoint or no oldest log point, NA is printed for every field so the
            // output always has the same six lines.
            if ((ckpt == null || ckpt.getOldestLogPoint() == null)) {
                System.out.println("latest committed trx scn: NA");
                System.out.println("log point rst_id: NA");
                System.out.println("log point asn: NA");
                System.out.println("log point batch offset: NA");
                System.out.println("log point entry offset: NA");
                System.out.println("log point lfn: NA");
            } else {
                System.out.println("latest committed trx scn: " + ckpt.getLatestCommittedTrxScn());
                System.out.println("log point rst_id: " + ckpt.getOldestLogPoint().getRstID());
                System.out.println("log point asn: " + ckpt.getOldestLogPoint().getASN());
                System.out.println("log point batch offset: " + ckpt.getOldestLogPoint().getBatchOffset());
                System.out.println("log point entry offset: " + ckpt.getOldestLogPoint().getEntryOffset());
                System.out.println("log point lfn: " + ckpt.getOldestLogPoint().getLfn());
            }
        } catch (Exception e) {
            LOGGER.error("failed to query the current checkpoint,", e);
        } finally {
            isQuery = true;
        }
    }

    public static boolean isStopped() {
        return isStopped;
    }

    public static boolean isReloaded() {
        return isReloaded;
    }

    public static void setReloaded(boolean isReloadedArg) {
        ZLogCatcherMain.isReloaded = isReloadedArg;
    }

    public static boolean isPrimary() {
        return isPrimary;
    }

    public static void setPrimary(boolean isPrimaryArg) {
        ZLogCatcherMain.isPrimary = isPrimaryArg;
    }

    /**
     * 生成元数据到文件里
     *
     * @throws Exception 错误
     */
    private static void generateMetadata() throws Exception {
        // The cache is looked up by the source datasource name, not by the replication name passed
        // to initMetadataCache.
        MetaDataFileParser parser = new MetaDataFileParser(RepOptions.getMetaDataFile());
        MetadataCache mCache = MetadataManager.getInstance().getMetadataCache(RepOptions.getSrcDSName());
        parser.saveMeta2File(mCache);
    }

    /**
     * 初始化DB timezone
     *
     * @throws Exception
     */
    public static void initDBTimeZone() throws Exception {
        RepOptions.setDbTimeZone(SrcDatasourceReader.getDbTimeZone());
    }

    public static void clear() throws Exception {
        try {
            LOGGER.info("config reload clear buffer thread and data begin...");
            // Other threads can check isReloaded to tell this teardown from a normal stop.
            setReloaded(true);

            // 停止日志拉取线程
            logCatcherThread.interrupt();
            logCatcherThread.join();

            // 中止分发
            dispatcherThread.interrupt();
            dispatcherThread.join();

            // 停止从队列读取，并执行事务
            ReplayWorkerPool replayWorkerPool = ReplayWorkerPool.getInstance();
            replayWorkerPool.interrupt();
            replayWorkerPool.join();

            // 清除回放线程统计信息
            LogicRepStat.clearReplayWorker();
            // Buffers, queue and checkpoint state are reset only after every worker has ended, so
            // no thread writes to them while they are cleared.
            LogEntryBuffer.getInstance().clear();
            // 重置分发队列
            TrxDispatchQueue.getInstance().reset();
            CheckPointManager.clearBegin();
            CheckPointManager.getCurrentCkpt();
            setReloaded(false);
            LOGGER.info("config reload clear buffer thread and data end...");
        } catch (InterruptedException e) {
            LOGGER.warn("interrupt logCatcherThread dispatcherThread ReplayWorkerPool InterruptedException");
        }
    }

    /**
     * 重新启动解析拉取线程，分发线程，事务执行线程
     *
     * @throws Exception
     */
    public static void restartBufferThreads() throws Exception {
        // Restarts in the reverse order of clear: dispatcher and replay workers first, so
        // consumers are ready before the catcher produces log entries again.
        LOGGER.info("config reload restart buffer threads begin...");

        // 重新启动事务分发线程
        TrxDispatcher trxDispatcher = new TrxDispatcher();
        dispatcherThread = new Thread(trxDispatcher);
        dispatcherThread.setName("com.huawei.logicrep.dispatcherThread");
        dispatcherThread.setDaemon(true);
        dispatcherThread.start();

        // 重新启动回放线程。
        ReplayWorkerPool.getInstance().init();

        // 重新启动日志拉取线程
        LogCatcher logCatcher = new LogCatcher();
        logCatcher.init();
        logCatcherThread = new Thread(logCatcher);
        logCatcherThread.setName("com.huawei.logicrep.logCatcherThread");
        logCatcherThread.setDaemon(true);
        logCatcherThread.start();

        LOGGER.info("config reload restart buffer threads end...");
    }

    /**
     * 校验文件路径
     *
     * @param path 文件路径
     * @throws LogicrepExceptionImpl
     */
    public static void validPath(String path) throws LogicrepExceptionImpl {
        // Null is an error, while an empty string is accepted without further checks.
        if (path == null) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_INVALID_CONFPATH + "config path is null");
        }
        if ("".equals(path)) {
            return;
        }

        // The path fails if it mixes / and \, starts with a hyphen (it could be taken for an
        // option), or has a character outside FILEPATH_PATTERN. Example: conf/rep.properties
        // passes, while C:\conf/rep fails because it uses both separators.
        if (path.contains("/") && path.contains("\\") || path.startsWith("-")
                || !Pattern.matches(FILEPATH_PATTERN, path)) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_INVALID_CONFPATH + "config path is not valid");
        }
    }
}
