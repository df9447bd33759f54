/*
 * Holds OSS connection settings in static fields that Spring fills through the @Value setters, so
 * static callers can build clients and read the bucket without injecting this bean.
 */
package com.zalrelix.datadump.config;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OssConfig {

    private static String accessKey;
    private static String secretKey;
    private static String endpoint;
    private static String bucket;

    /**
     * Builds a new client on each call from the static settings; these stay null until Spring has
     * run the setters, and each property defaults to an empty string.
     */
    public static OSS createOss() {
        return new OSSClientBuilder().build(endpoint, accessKey, secretKey);
    }


    @Value("${aliyun.oss.endpoint:}")
    public  void setEndpoint(String endpoint) {
        OssConfig.endpoint = endpoint;
    }


    @Value("${aliyun.oss.accessKey:}")
    public  void setAccessKey(String accessKey) {
        OssConfig.accessKey = accessKey;
    }


    @Value("${aliyun.oss.secretKey:}")
    public  void setSecretKey(String secretKey) {
        OssConfig.secretKey = secretKey;
    }


    @Value("${aliyun.oss.bucket:}")
    public  void setBucket(String bucket) {
        OssConfig.bucket = bucket;
    }

    public static String getBucket() {
        return bucket;
    }
}
