/*
 * Sends GET requests through one shared OkHttp client. It builds the query string and headers from
 * optional maps and returns the live response without reading it.
 */
package com.zalrelix.datadump.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The caller reads and closes the body of the returned response.
 */
public class HttpUtil {

    /**
     * Every call goes through this one client, so OkHttp can reuse pooled connections. A connect
     * gets 60 seconds, and a read may wait up to 60 minutes for data.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.MINUTES)
            .build();

    /**
     * A null map is skipped. addQueryParameter percent-encodes each value, and header() replaces
     * any earlier value of the same name. A malformed url makes HttpUrl.get throw before any
     * request is sent.
     */
    public static Response doGet(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            params.forEach(urlBuilder::addQueryParameter);
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        if (headers != null) {
            headers.forEach(builder::header);
        }
        return CLIENT.newCall(builder.build()).execute();
    }
}
