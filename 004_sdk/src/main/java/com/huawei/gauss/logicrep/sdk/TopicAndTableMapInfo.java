package com.huawei.gauss.logicrep.sdk;

/**
 * Declares one method, clearInstance, which takes no arguments and returns nothing.
 */
public interface TopicAndTableMapInfo {
    void clearInstance();
}
