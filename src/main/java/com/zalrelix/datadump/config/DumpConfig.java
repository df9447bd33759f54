/*
 * Reads two startup properties, checks them, and copies them into static fields on Const, where
 * other code reads the storage type and server path once this bean's init has run.
 */
package com.zalrelix.datadump.config;

import com.zalrelix.datadump.enums.FileType;
import com.zalrelix.datadump.global.Const;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DumpConfig {

    private static final Logger log = LoggerFactory.getLogger(DumpConfig.class);

    @Value("${file.type:OSS}")
    String fileType;

    @Value("${file.path:file}")
    String serverFilePath;

    @PostConstruct
    public void init(){
        try {
            // Any failure here, whether getType throws or returns null, is reported as the one
            // message FileType not found.
            Const.FILE_TYPE = FileType.getType(fileType);
            if(Const.FILE_TYPE == null) {
                throw new Exception();
            }
        }catch (Throwable throwable){
            throw new RuntimeException("FileType not found");
        }

        try {
            Const.SERVER_FILE_PATH=serverFilePath;
            // Only SERVER storage needs a path; with the default value file, this check fails only
            // when the property is set blank.
            if(Const.FILE_TYPE.equals(FileType.SERVER) && StringUtils.isBlank(Const.SERVER_FILE_PATH)) {
                throw new Exception();
            }
        }catch (Throwable throwable){
            throw new RuntimeException("serverFilePath error");
        }
    }
}
