/*
 * Shared constants: field and object names, REST path templates, date formats and a retry limit,
 * plus two mutable static fields for the file destination.
 */
package com.zalrelix.datadump.global;

import com.zalrelix.datadump.enums.FileType;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * @Desc: const
 **/
public class Const {

    /**
     * Starts empty and is a mutable list, so any code holding it can add entries at run time.
     */
    public static final List<String> TABLE_FILTERS = Lists.newArrayList();

    public static final List<String> BATCH_FILTERS = Lists.newArrayList("__mdt");

    public static final String CONTENT_VERSION = "ContentVersion";

    public static final String TYPE_FILTER = "type";

    /**
     * File owner field
     */
    public static final String OWNER_ID = "OwnerId";

    /**
     * Download file url
     */
    public static final String SF_FILE_URL = "/services/data/v55.0/sobjects/%s/%s/%s";
    /**
     * Path templates are filled with String.format; the download template above takes three %s
     * values, this upload one takes a single value.
     */
    public static final String SF_UPLOAD_FILE_URL = "/services/data/v55.0/sobjects/%s";

    /**
     * Download rich text file url
     */
    public static final String SF_RICH_TEXT_FILE_URL = "/services/data/v55.0/sobjects/%s/%s/richTextImageFields/%s/%s";
    public static final String SF_UPLOAD_RICH_TEXT_FILE_URL = "/services/data/v55.0/sobjects/%s/%s";

    public static final Integer MAX_FAIL_COUNT = 3;

    public static final String ID = "Id";
    public static final String CREATED_DATE = "CreatedDate";
    /**
     * Holds SystemModstamp, not a field literally named LastModifiedDate.
     */
    public static final String LAST_MODIFIED_DATE = "SystemModstamp";

    public static final String SF_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String SF_TIME_FORMAT = "HH:mm:ss.SSS'Z'";

    public static final List<String> TABLE_INDEX = Lists.newArrayList(CREATED_DATE, LAST_MODIFIED_DATE, "IsDeleted");

    /**
     * These two are non-final and null until assigned elsewhere, so readers see whatever value was
     * last stored.
     */
    public static FileType FILE_TYPE;
    public static String SERVER_FILE_PATH;
}
