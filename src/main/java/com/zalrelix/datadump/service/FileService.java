package com.zalrelix.datadump.service;

import com.zalrelix.datadump.param.FileTransformParam;
import com.xxl.job.core.biz.model.ReturnT;

/**
 * No method here declares a checked exception, so only unchecked exceptions can escape. The void
 * methods return nothing, so failures show up only through those exceptions.
 */
public interface FileService {
    /**
     * 文件验证补偿逻辑
     * @param api
     * @param field
     */
    void verifyFile(String api, String field);

    /**
     * 文件下载逻辑
     * @param api
     * @param field
     * @param singleThread
     */
    void dumpFile(String api, String field,Boolean singleThread);
    /**
     * 全量迁移Attachment文件
     * @param param
     */
    ReturnT<String> transform(FileTransformParam param);

    /**
     * 全量迁移文档
     * @param api
     * @param field
     * @param singleThread
     */
    void uploadFile(String api, String field, Boolean singleThread);

    /**
     * 全量迁移Attachment文件
     * @param api
     * @param field
     * @param singleThread
     */
    void uploadFileToAttachment(String api, String field, Boolean singleThread);
}
