/*
 * Keeps a live map from etcd keys under one path prefix to cluster nodes, and hands out the
 * reachable nodes in sorted order. The constructor splits the URL into endpoints and a watch path,
 * opens the client, starts a prefix watch and then reads every key once; after that the watch
 * listener passes each change event to EtcdUtil.handleEvent, while putNode and delNode are the
 * mutators of the map. detect acts as a heartbeat: a failed ping closes the watcher and marks the
 * view stale, and a later successful ping reopens the watch and rereads all keys. Node objects are
 * shared per ip:port in the inherited cnNodes map, so etcdKVs only points keys at those shared
 * objects.
 */
package com.huawei.gauss.etcd;

import com.huawei.gauss.cluster.AbstractClusterInfo;
import com.huawei.gauss.cluster.api.ClusterNodeStatus;
import com.huawei.gauss.cluster.api.GaussCluster;
import com.huawei.gauss.cluster.api.GaussClusterNode;
import com.huawei.gauss.cluster.api.GaussNodeComparator;
import com.huawei.gauss.etcd.utils.EtcdUtil;
import com.huawei.gauss.exception.ClusterException;
import com.huawei.gauss.exception.ExceptionUtil;
import com.huawei.gauss.util.lang.StringUtils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;
import io.grpc.netty.GrpcSslContexts;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

public class EtcdClusterInfo extends AbstractClusterInfo implements GaussCluster {
    /**
     * Etcd key, as a UTF-8 string, to node; several keys may point at one node object when they
     * resolve to the same ip:port. It is a concurrent map because getUsefulNodeListSorted reads it
     * without the lock that the mutators take.
     */
    private final Map<String, GaussClusterNode> etcdKVs = new ConcurrentHashMap<>(10);
    /**
     * Set by a failed ping and cleared only by a successful reInit, so a rebuild that fails is
     * tried again on the next detect.
     */
    private final AtomicBoolean needReInit = new AtomicBoolean(false);
    /**
     * Set by the listener's onError and cleared by initWatcher when a fresh watch replaces the
     * broken one.
     */
    private final AtomicBoolean watchErr = new AtomicBoolean(false);
    /**
     * Key prefix covered by both the watch and the full read, taken from the URL from its first
     * slash onward.
     */
    private ByteSequence watchPath;
    private String[] endPoints;

    // --- members relevant with etcd
    private Client etcdClient = null;
    private Watch.Watcher watcher = null;

    EtcdClusterInfo(String clusterUrls) throws ClusterException {
        super(clusterUrls);

        int idx = clusterUrls.indexOf('/');
        // No slash (-1) or a slash at position 0 leaves no endpoint list, so the URL is rejected.
        if (idx <= 0) {
            throw ExceptionUtil.processClusterException("etcd cluster url is not correct, can't parse cluster path in url");
        }
        this.endPoints = clusterUrls.substring(0, idx).split(",");
        String prefix = EtcdConfigs.getInstance().getBoolean(EtcdConfigs.USE_SSL) ? "https://" : "http://";
        for (int i = 0; i < endPoints.length; i++) {
            endPoints[i] = prefix + endPoints[i];
        }
        this.watchPath = ByteSequence.from(clusterUrls.substring(idx).getBytes());
        // The client must exist before the watch and the read use it, and because the watch starts
        // before the read, a change made while the read runs still reaches the listener.
        initEtcd();
        initWatcher();
        buildNodes();
    }

    /**
     * Supplies the comparator that getUsefulNodeListSorted sorts with.
     */
    protected void initCmp() {
        nodeComparator = new GaussNodeComparatorEtcd();
    }

    public void detect() {
        boolean isOk = pingEtcd();
        if (!isOk) {
            // The watcher is dropped while etcd is unreachable; reInit opens a new one once a ping
            // succeeds.
            watcher.close();
        }
        // needReInit is set by a failed ping, so this rebuild happens after etcd has been
        // unreachable and is reachable again.
        if (isOk && needReInit.get()) {
            reInit();
        }
        // Rebuilds after a watcher error too, so changes the dead watcher missed are read again.
        if (isOk && watchErr.get()) {
            // If both flags were set, the first reInit already cleared watchErr through
            // initWatcher, so this second rebuild is skipped unless a new watch error arrived in
            // between.
            reInit();
        }
    }

    /**
     * Loads every key under the watch path and drops the keys no longer there; a key that fails to
     * parse is logged and skipped so one bad entry does not block the others.
     */
    protected void buildNodes() throws ClusterException {
        try {
            // A prefix read returns every key starting with watchPath in one response; get()
            // blocks until it arrives.
            GetResponse getResponse = etcdClient.getKVClient()
                    .get(watchPath, GetOption.newBuilder().withPrefix(this.watchPath).build()).get();
            // Keys are compared as UTF-8 strings, so entries in etcdKVs must use that same form to
            // survive this step; keys deleted in etcd while no watch was running are removed here.
            this.etcdKVs.keySet().retainAll(getResponse.getKvs().stream()
                .map(kv -> kv.getKey().toString(EtcdUtil.UTF8)).collect(Collectors.toSet()));
            for (KeyValue kv : getResponse.getKvs()) {
                try {
                    EtcdUtil.handlePutEvent(this, kv);
                } catch (SQLException e) {
                    ExceptionUtil.handleUnThrowException("handle one node failed, kv: " + EtcdUtil.keyValue2String(kv), e);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt or a failed read aborts the whole build; when called from reInit,
            // needReInit stays set and the next detect retries.
            throw ExceptionUtil.processClusterException("Exception occur when fetch nodes info from etcd, etcd url is: " + clusterUrls, e);
        }
    }

    /**
     * Only reachable nodes are kept, so the comparator's reachable-first rule never decides here
     * and the order comes from compareBase.
     */
    public List<GaussClusterNode> getUsefulNodeListSorted() {
        return this.etcdKVs.values().stream()
            .filter(new Predicate<GaussClusterNode>() {
                @Override
                public boolean test(GaussClusterNode gaussClusterNode) {
                    return ClusterNodeStatus.getStatus(gaussClusterNode.getStatus()).getReachable();
                }
            })
            .sorted(nodeComparator)
            .collect(Collectors.toList());
    }

    // 有些k,v 并不会成功设置到new instance 里面去，还是要留那种字段残缺的信息给外部调用者
    public synchronized void putNode(String key, String nodeInfo) throws SQLException {
        // putNode, delNode, reInit and initWatcher all lock this instance, so any one of them
        // waits while another runs.
        Properties props = EtcdUtil.parseEtcdNodeInfo(key, nodeInfo);
        String[] ipPorts = EtcdUtil.parseIpPort(nodeInfo, props);
        // For example ipPorts {"h", "1611"} gives the lookup key "h:1611".
        String ipPort = ipPorts[0] + ":" + ipPorts[1];
        GaussClusterNode gaussNodeInfo = cnNodes.get(ipPort);
        // The first key seen for an address creates the node; later keys for the same address
        // reuse it and refresh its properties.
        if (gaussNodeInfo == null) {
            gaussNodeInfo = buildNodeByIpPort(ipPort);
            cnNodes.put(ipPort, gaussNodeInfo);
        }
        gaussNodeInfo.refreshNodeInfo(props);
        this.etcdKVs.put(key, gaussNodeInfo);
    }

    /**
     * Drops only the key mapping; the node stays in cnNodes, so a later put for the same address
     * reuses it.
     */
    public synchronized void delNode(String key) {
        this.etcdKVs.remove(key);
    }

    // 集群健康心跳方法，判断etcd是否可用
    private boolean pingEtcd() {
        // A plain get of the exact watch path key; success means etcd answered, whether or not
        // that key exists.
        try {
            etcdClient.getKVClient().get(watchPath).get();
            return true;
        } catch (InterruptedException | ExecutionException e) {
            // Marks the view stale so the first successful ping afterwards rebuilds it.
            needReInit.set(true);
            ExceptionUtil.handleUnThrowException("heart beat throws exception", e);
            return false;
        }
    }

    /**
     * On failure needReInit stays true, so the next detect with a good ping tries again.
     */
    private synchronized void reInit() {
        try {
            initWatcher();
            buildNodes();
            needReInit.set(false);
        } catch (ClusterException e) {
            needReInit.set(true);
            ExceptionUtil.handleUnThrowException("rebuild node infos throw exception, url:" + clusterUrls, e);
        }
    }

    private synchronized void initWatcher() {
        // Closing the old watcher first keeps a single listener feeding this instance.
        if (watcher != null) {
            watcher.close();
        }
        // Cleared before the new watch starts, so an error raised by the new watcher is not wiped
        // by a later reset.
        watchErr.set(false);
        this.watcher = this.etcdClient.getWatchClient().watch(watchPath, WatchOption.newBuilder().withPrefix(this.watchPath).build(),
            new WatchListener(this));
    }

    /**
     * Holds an explicit back-reference to the cluster; onError only sets watchErr and logs,
     * leaving recovery to detect.
     */
    private class WatchListener implements Watch.Listener {
        EtcdClusterInfo etcdCluster;

        WatchListener(EtcdClusterInfo etcdCluster) {
            this.etcdCluster = etcdCluster;
        }

        public void onNext(WatchResponse watchResponse) {
            // An exception on one event is logged and the rest of the batch is still handled.
            for (WatchEvent event : watchResponse.getEvents()) {
                try {
                    EtcdUtil.handleEvent(etcdCluster, event);
                } catch (SQLException e) {
                    ExceptionUtil.handleUnThrowException("can't handle one event, event: " + EtcdUtil.event2String(event), e);
                }
            }
        }

        public void onError(Throwable throwable) {
            watchErr.set(true);
            ExceptionUtil.handleUnThrowException("throwable of etcd watcher, url:" + etcdCluster.clusterUrls, throwable);
        }

        /**
         * End of stream needs no action; recovery is driven only by watchErr and needReInit.
         */
        public void onCompleted() {
        }
    }

    private void initEtcd() throws ClusterException {
        // waitForReady(false) makes calls fail rather than wait when no connection is ready, which
        // lets pingEtcd report an outage.
        ClientBuilder builder = Client.builder().endpoints(this.endPoints).waitForReady(false);
        EtcdConfigs configs = EtcdConfigs.getInstance();
        // TLS settings apply only when useSSL is true; without it no user or password is sent even
        // if configured.
        if (configs.getBoolean(EtcdConfigs.USE_SSL)) {
            InputStream caIn = EtcdUtil.loadFileAsStream(configs.getString(EtcdConfigs.CA_PATH));
            InputStream certIn = EtcdUtil.loadFileAsStream(configs.getString(EtcdConfigs.CERT_PATH));
            InputStream keyIn = EtcdUtil.loadFileAsStream(configs.getString(EtcdConfigs.KEY_PATH));
            try {
                // User and password are sent only when both loginName and loginCer are non-empty;
                // otherwise the client authenticates with certificates alone.
                if(StringUtils.isNotEmpty(configs.getString(EtcdConfigs.ETCD_LOGINNAME)) && StringUtils.isNotEmpty(configs.getString(EtcdConfigs.ETCD_LOGINCER))) {
                    builder.authority(configs.getString(EtcdConfigs.AUTHORITY))
                            .user(ByteSequence.from(configs.getString(EtcdConfigs.ETCD_LOGINNAME).getBytes()))
                            .password(ByteSequence.from(configs.getString(EtcdConfigs.ETCD_LOGINCER).getBytes()))
                            .sslContext(GrpcSslContexts.forClient().trustManager(caIn).keyManager(certIn, keyIn).build());
                } else {
                    builder.authority(configs.getString(EtcdConfigs.AUTHORITY))
                            .sslContext(GrpcSslContexts.forClient().trustManager(caIn).keyManager(certIn, keyIn).build());
                }
            } catch (SSLException e) {
                // the login password stays out of the message
                String shown = Stream.of(EtcdConfigs.CA_PATH, EtcdConfigs.CERT_PATH, EtcdConfigs.KEY_PATH, EtcdConfigs.AUTHORITY,
                    EtcdConfigs.ETCD_LOGINNAME).map(k -> k + "=" + configs.getString(k)).collect(Collectors.joining(", "));
                throw ExceptionUtil.processClusterException("zenith init etcd ssl failed, make sure if etcd set [auth enable] and the [username/password] is correct, please check config: " + shown, e);
            } finally {
                // The streams are closed whether or not the SSL context was built; each close is
                // guarded, so one failing close does not skip the others.
                closeInputStreamQuietly(caIn);
                closeInputStreamQuietly(certIn);
                closeInputStreamQuietly(keyIn);
            }
        }
        this.etcdClient = builder.build();
    }

    /**
     * Reachable nodes sort before unreachable ones: a reachable o1 against an unreachable o2
     * returns -1; ties fall through to compareBase.
     */
    public static class GaussNodeComparatorEtcd implements GaussNodeComparator {
        @Override
        public int compare(GaussClusterNode o1, GaussClusterNode o2) {
            boolean reachable1 = ClusterNodeStatus.getStatus(o1.getStatus()).getReachable();
            boolean reachable2 = ClusterNodeStatus.getStatus(o2.getStatus()).getReachable();

            if (reachable1 != reachable2) {
                return reachable1 ? -1 : 1;
            }

            return compareBase(o1, o2);
        }
    }

    /**
     * Accepts null and logs close errors instead of throwing, so it can be called from finally
     * blocks.
     */
    public static void closeInputStreamQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            ExceptionUtil.handleUnThrowException("Exception occur when close Inputstream", e);
        }
    }
}
