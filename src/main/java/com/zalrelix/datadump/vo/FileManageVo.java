/*
 * Serializable record of a managed file with its name, url, dump and upload flags, and timestamps.
 * Lombok's @Data generates its accessors, equals, hashCode and toString.
 */
package com.zalrelix.datadump.vo;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
public class FileManageVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 主键
     **/
    private String id;

    private String newId;

    /**
     * 文件名
     **/
    private String fileName;

    /**
     * 路径
     **/
    private String url;

    /**
     * 0未导出 1已导出
     **/
    private Integer isDump;

    /**
     * 0未上传oss 1已上传oss
     **/
    private Integer isUpload;

    /**
     * 创建时间
     **/
    private LocalDateTime CreatedDate;

    /**
     * 修改时间
     **/
    private LocalDateTime LastModifiedDate;


}
