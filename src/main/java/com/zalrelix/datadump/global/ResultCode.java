/*
 * Integer result codes: zero means success and each failure kind has its own negative value.
 */
package com.zalrelix.datadump.global;

/**
 * @Desc: result code
 **/
public class ResultCode {

    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int TOKEN_ERROR = -2;
    public static final int UNAUTHORIZED = -3;
    public static final int SERVER_ERROR = -4;
}
