/*
 * Keys used to look up system configuration values, plus the WEEK, MONTH and YEAR strings offered
 * as batch types.
 */
package com.zalrelix.datadump.global;

/**
 * @Desc: system config code
 **/
public class SystemConfigCode {

    public static final String DEFAULT_START_DATE = "DEFAULT_START_DATE";

    public static final String FILE_TRANSFORM_PATH = "FILE_TRANSFORM_PATH";

    public static final String EXECUTOR_SIZE = "EXECUTOR_SIZE";

    public static final String MAIL_SEND_TO = "MAIL_SEND_TO";

    public static final String BATCH_TYPE = "BATCH_TYPE";
    public static final String BATCH_TYPE_WEEK = "WEEK";
    public static final String BATCH_TYPE_MONTH = "MONTH";
    public static final String BATCH_TYPE_YEAR = "YEAR";
}
