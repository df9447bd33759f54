/*
 * Uploads a File or an InputStream to the configured OSS bucket under the given object key. Each
 * call builds a new client and shuts it down in finally, whether the upload succeeds or throws.
 * Both overloads return the key on success and null when putObject returns no result.
 */
package com.zalrelix.datadump.util;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.PutObjectResult;
import com.zalrelix.datadump.config.OssConfig;

import java.io.File;
import java.io.InputStream;

public class OssUtil {

    public static  String  upload(File file, String path){
        OSS ossClient = OssConfig.createOss();

        try {
            PutObjectResult  result = ossClient.putObject(OssConfig.getBucket(), path, file);
            if(null == result){
                return null;
            }
        }finally {
            if (ossClient != null) {
                ossClient.shutdown();
            }
        }
        // Reached only when putObject returned a result, so the returned key names the stored
        // object.
        return path;
    }

    public static  String  upload(InputStream inputStream, String path){
        OSS ossClient = OssConfig.createOss();

        try {
            PutObjectResult  result = ossClient.putObject(OssConfig.getBucket(), path, inputStream);
            if(null == result){
                return null;
            }
        }finally {
            if (ossClient != null) {
                ossClient.shutdown();
            }
        }
        return path;
    }
}
