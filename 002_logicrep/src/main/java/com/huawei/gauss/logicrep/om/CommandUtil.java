/*
 * Holds command-line options as a key-to-value map. Adding a key again replaces its value, and a
 * lookup of an absent key returns null.
 */
package com.huawei.gauss.logicrep.om;

import java.util.HashMap;

/**
 * This is check and get interface of input parameter.
 *
 */

public class CommandUtil {
    private HashMap<String, String> commands = new HashMap<String, String>();

    public void addCommand(String key, String value) {
        commands.put(key, value);
    }

    /**
     * Tells apart an absent option from an option stored with a null value, because
     * getCommandOptionValue returns null in both cases.
     */
    public boolean hasCommandOption(String key) {
        return commands.containsKey(key);
    }

    public String getCommandOptionValue(String key) {
        return commands.get(key);
    }

}
