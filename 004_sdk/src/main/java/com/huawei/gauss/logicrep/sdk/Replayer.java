/*
 * A plugin that replays a list of transactions and returns a boolean.
 */
package com.huawei.gauss.logicrep.sdk;

import java.util.List;

public interface Replayer extends LogicrepPlugin{
	boolean replay(List<Transaction> transactions) throws Exception;
}
