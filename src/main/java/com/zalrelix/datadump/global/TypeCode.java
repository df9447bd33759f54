/*
 * Dump type codes: 1 for a stock run, 2 for an incremental run.
 */
package com.zalrelix.datadump.global;

/**
 * @Desc: type
 **/
public class TypeCode {

    public static final int STOCK = 1;

    public static final int INCREMENT = 2;
}
