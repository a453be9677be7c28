/*
 * Declares a class in this package with no fields or methods.
 */
package com.huawei.gauss.logicrep.worker;

public class LogicLogWriter {
}
