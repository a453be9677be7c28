// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.cluster.api;

import java.util.Properties;

/**
 * One database node, known by its address; its name and status come from the cluster's records.
 */
public class GaussClusterNode {
    private final String ip;
    private final int port;
    private volatile String name;
    private volatile String status;

    public GaussClusterNode(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void refreshNodeInfo(Properties props) {
        this.name = props.getProperty("name");
        this.status = props.getProperty("status");
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return ip + ":" + port + " name=" + name + " status=" + status;
    }
}
