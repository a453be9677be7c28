/*
 * Declares plugin lifecycle hooks: configure with a context, then init and exit.
 */
package com.huawei.gauss.logicrep.sdk;

public interface LogicrepPlugin {
	void configure(LogicRepContext context) throws Exception;

	void init() throws Exception;
	
	void exit() throws Exception;
}
