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
     * @param fileName
     * @param objectName
     */
    void verifyFile(String fileName, String objectName);

    /**
     * 文件下载逻辑
     * @param fileName
     * @param objectName
     * @param isFull
     */
    void dumpFile(String fileName, String objectName,Boolean isFull);
    /**
     * 全量迁移Attachment文件
     * @param param
     */
    ReturnT<String> transform(FileTransformParam param);

    /**
     * 全量迁移文档
     * @param fileName
     * @param param
     * @param onceHandleNum
     */
    void uploadFile(String fileName, String param, Boolean onceHandleNum);

    /**
     * 全量迁移Attachment文件
     * @param fileName
     * @param param
     * @param onceHandleNum
     */
    void uploadFileToAttachment(String fileName, String param, Boolean onceHandleNum);
}
