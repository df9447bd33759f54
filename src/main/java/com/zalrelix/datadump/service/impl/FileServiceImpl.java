/*
 * Copies binary file content for rows held in a local database mirror, from a source remote
 * connection into local storage and then out to a target connection. dumpFile pages through rows
 * whose is_dump flag is false, downloads each file with the source session token, writes it to the
 * server directory or OSS, and records the stored relative path in the url column. verifyFile
 * rechecks dumped rows on disk and resets missing ones before calling dumpFile again, while
 * transform imports files already lying in a local folder. uploadFile and uploadFileToAttachment
 * post stored files as multipart requests with the target session token and save the returned ids
 * in new_id. The flag columns share one convention: true or 1 means done, false or 0 means
 * pending, and 2 means failed after retries. Per-row work runs as futures on salesforceExecutor,
 * awaited after each row or after each batch depending on singleThread.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zalrelix.datadump.config.SalesforceConnect;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.config.SalesforceTargetConnect;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.enums.FileType;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.global.SystemConfigCode;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.param.FileTransformParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataFieldService;
import com.zalrelix.datadump.service.DataObjectService;
import com.zalrelix.datadump.service.FileService;
import com.zalrelix.datadump.service.SystemConfigService;
import com.zalrelix.datadump.util.HttpUtil;
import com.zalrelix.datadump.util.OssUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sforce.soap.partner.PartnerConnection;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.log.XxlJobLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FileServiceImpl implements FileService {

    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);
    @Autowired
    private CustomMapper customMapper;
    @Autowired
    private DataFieldService dataFieldService;
    @Autowired
    private DataObjectService dataObjectService;
    @Autowired
    private SalesforceConnect salesforceConnect;
    @Autowired
    private SalesforceTargetConnect salesforceTargetConnect;
    @Autowired
    private SalesforceExecutor salesforceExecutor;
    @Autowired
    private SystemConfigService systemConfigService;

    @Autowired
    private CommonService commonService;

    /**
     * Base prefix for downloads; Const.SF_FILE_URL, formatted with api, record id and field, is
     * appended to it to form each file URL.
     */
    @Value("${sf.file-download-url}")
    private String downloadUrl;

    /**
     * Base prefix for uploads; Const.SF_UPLOAD_FILE_URL, formatted with api, is appended to it.
     */
    @Value("${sf.file-upload-url}")
    private String uploadUrl;


    /**
     * Walks every row with is_dump = true and checks that its stored file exists under
     * Const.SERVER_FILE_PATH. Rows whose file is missing get is_dump set to false, and if any were
     * reset, dumpFile runs once more in single-thread mode to fetch only those rows. Only the
     * SERVER file type is checked; for any other type each row just logs an error and is counted
     * as a success.
     */
    @Override
    public void verifyFile(String api, String field) {
        log.info("verify file api:{}, field:{}", api, field);

        String extraSql = "";
        // The IsDeleted filter is added only when hasDeleted reports true for this api, so the
        // query never names a column that this check rules out.
        if (dataFieldService.hasDeleted(api)) {
            extraSql += "AND IsDeleted = false ";
        }
        long num = 0, successNum = 0;
        String maxId = null;
        // Keyset paging: maxId holds the last Id seen and the next query starts after it. For
        // example, a page returning Ids a through j sets maxId to j, so the following query adds
        // Id > 'j'. The loop ends on the first empty page.
        while (true) {
            // Rebuilt from extraSql on each pass so only one Id clause is ever present, not one
            // per page.
            String extraSqlTmp = extraSql;
            if (StringUtils.isNotEmpty(maxId)) {
                extraSqlTmp += "AND Id > '" + maxId + "'";
            }
            // The ascending order on id is what makes the maxId cursor valid, and limit 10 sets
            // the page size.
            List<Map<String, Object>> list = customMapper.list("Id, url", api,
                    extraSqlTmp + " AND is_dump = true order by id asc limit 10");
            if (CollectionUtils.isEmpty(list)) {
                log.info("dump file verify success, api:{}, success num:{}, retry dump num:{}", api, successNum, num);
                XxlJobLogger.log("dump file verify success, api:{}, success num:{}, retry dump num:{}", api, successNum, num);
                // dumpFile is called only when at least one row was reset. Passing true makes
                // those downloads run one after another.
                if (num > 0) {
                    dumpFile(api, field, true);
                }
                return;
            }
            for (Map<String, Object> map : list) {
                String id = (String) map.get("Id");
                // The cursor advances before the file check, so a row whose flag is reset to false
                // is still skipped by the next page.
                maxId = id;
                String path = (String) map.get("url");

                switch (Const.FILE_TYPE) {
                    case SERVER:
                        // The url column holds a path relative to SERVER_FILE_PATH, in the
                        // api/id_name form that dumpFile writes.
                        path = Const.SERVER_FILE_PATH + "/" + path;
                        log.info("check file on server, id:{}, path:{}", id, path);
                        File file = new File(path);
                        boolean exists = file.exists();
                        if (!exists) {
                            num += 1;
                            log.warn("file on server, id:{}, path:{} doesn't exist retry dump later", id, path);
                            List<Map<String, Object>> maps = Lists.newArrayList();
                            Map<String, Object> paramMap = Maps.newHashMap();
                            paramMap.put("key", "is_dump");
                            paramMap.put("value", false);
                            maps.add(paramMap);
                            customMapper.updateById(api, maps, id);
                        }
                        break;
                    default:
                        log.error("id: {}, no mapping dump type", id);
                }
            }
            // Grows by the full page size, so the logged success count includes rows that were
            // just reset.
            successNum += list.size();
        }
    }

    /**
     * Downloads the file of every row whose is_dump is false and records where it was stored. Rows
     * are fetched 1000 at a time with no cursor, so termination depends on each finished row
     * leaving the is_dump = false set: it is marked true on success or 2 after its retries run
     * out. The finally block turns 2 back into 0, so failed rows are retried on the next call
     * rather than in this one.
     */
    @Override
    public void dumpFile(String api, String field, Boolean singleThread) {
        log.info("dump file api:{}, field:{}", api, field);

        // The session id is read once and sent as a Bearer token with every download made by this
        // call.
        PartnerConnection connect = salesforceConnect.createConnect();
        String token = connect.getSessionHeader().getSessionId();
        List<Future<?>> futures = Lists.newArrayList();
        String extraSql = "";
        if (dataFieldService.hasDeleted(api)) {
            extraSql += "AND IsDeleted = false ";
        }

        // mkdir creates only the api level, so SERVER_FILE_PATH itself must already exist.
        if (Const.FILE_TYPE == FileType.SERVER) {
            File dir = new File(Const.SERVER_FILE_PATH + "/" + api);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        String name;
        try {
            name = getName(api);
            Map<String, String> headers = Maps.newHashMap();
            headers.put("Authorization", "Bearer " + token);
            headers.put("connection", "keep-alive");
            long num = 0;
            // With singleThread false, every future for the page is awaited before the next query.
            // Otherwise the same still-unflagged rows would be fetched and submitted again.
            while (true) {
                List<Map<String, Object>> list = customMapper.list("Id, " + name, api,
                        extraSql + " AND is_dump = false limit 1000");
                if (CollectionUtils.isEmpty(list)) {
                    log.info("dump file success api:{}, field:{}, num:{}", api, field, num);
                    break;
                }
                // The name of the column that holds the original file name, as chosen by getName;
                // the task reads the row's file name through it.
                String finalName = name;
                for (Map<String, Object> map : list) {
                    // One task per row. Each task writes only its own row, and the shared headers
                    // map is only read by the tasks.
                    Future<?> future = salesforceExecutor.execute(() -> {
                        String id = null;
                        List<Map<String, Object>> maps1 = Lists.newArrayList();
                        boolean isDump = true;
                        int failCount = 0;
                        // Retry loop: any Throwable waits 30 seconds and tries again while
                        // failCount is at most MAX_FAIL_COUNT. That gives MAX_FAIL_COUNT + 1
                        // attempts; if the constant were 3, the fourth failure would mark the row
                        // 2.
                        while (true) {
                            try {
                                id = (String) map.get("Id");
                                String fileName = (String) map.get(finalName);
                                log.info("------------文件名:" + id + "_" + fileName);
                                // A row with a blank file name downloads nothing but is still
                                // marked is_dump = true, so it is not selected again.
                                if (StringUtils.isNotBlank(fileName)) {
                                    // Relative key used both under the server directory and as the
                                    // OSS object key. For example, api Attachment, id 001 and name
                                    // a.pdf give Attachment/001_a.pdf.
                                    String filePath = api + "/" + id + "_" + fileName;
                                    String url = downloadUrl + String.format(Const.SF_FILE_URL, api, id,
                                            field);
                                    Response response = HttpUtil.doGet(url, null, headers);
                                    // an error answer (expired session, missing record) is a failed attempt, not the file
                                    if (!response.isSuccessful()) {
                                        response.close();
                                        throw new IOException("download failed, id: " + id + ", status: " + response.code());
                                    }
                                    // The url value is recorded only when there was a body to
                                    // store, whereas is_dump is set to true below in either case.
                                    if (response.body() != null) {
                                        InputStream inputStream = response.body().byteStream();
                                        switch (Const.FILE_TYPE) {
                                            case SERVER:
                                                // On the server path, dumpToServer owns the stream
                                                // from here on, including reconnecting and resuming
                                                // a transfer that breaks partway through.
                                                dumpToServer(headers, id, filePath, url, response, inputStream);
                                                break;
                                            case OSS:
                                                OssUtil.upload(inputStream, filePath);
                                                break;
                                            default:
                                                log.error("id: {}, no mapping dump type", id);
                                        }
                                        Map<String, Object> paramMap1 = Maps.newHashMap();
                                        paramMap1.put("key", "url");
                                        paramMap1.put("value", filePath);
                                        maps1.add(paramMap1);
                                    }
                                    response.close();
                                }
                                Map<String, Object> paramMap1 = Maps.newHashMap();
                                paramMap1.put("key", "is_dump");
                                paramMap1.put("value", isDump);
                                maps1.add(paramMap1);
                                // Writes url and the is_dump flag in one update, so a row flagged
                                // as dumped also carries its stored path when a body was saved.
                                customMapper.updateById(api, maps1, id);
                                TimeUnit.MILLISECONDS.sleep(1);
                            } catch (Throwable ex) {
                                log.error("dump file error, id: {}", id, ex);
                                failCount++;
                                if (Const.MAX_FAIL_COUNT >= failCount) {
                                    try {
                                        TimeUnit.SECONDS.sleep(30);
                                        continue;
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                // Retries are exhausted: the row is marked 2 so that later page
                                // queries on is_dump = false skip it.
                                Map<String, Object> paramMap1 = Maps.newHashMap();
                                paramMap1.put("key", "is_dump");
                                paramMap1.put("value", 2);
                                maps1.add(paramMap1);
                                customMapper.updateById(api, maps1, id);
                            }
                            // Leaves the retry loop after a success or a final failure; only the
                            // continue in the catch block comes back around.
                            break;
                        }
                    }, 0, 0);
                    futures.add(future);
                    // In single-thread mode, each row is awaited right after it is submitted, so
                    // rows are processed one at a time in query order.
                    if (singleThread) {
                        salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                    }
                }
                if (!singleThread) {
                    salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                }
                // Counts every row in the page, whether it was stored, blank or failed.
                num += list.size();
                log.info("dump file count api:{}, field:{}, num:{}", api, field, num);
            }
        } catch (Throwable throwable) {
            log.error("dump file error", throwable);
            // On an outer failure, the futures gathered so far are handed to
            // salesforceExecutor.remove before the finally block runs.
            salesforceExecutor.remove(futures.toArray(new Future[0]));
        } finally {
            // Runs on both success and failure. It resets rows marked 2 back to 0 so a later call
            // picks them up again.
            List<Map<String, Object>> maps = Lists.newArrayList();
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("key", "is_dump");
            paramMap.put("value", 0);
            maps.add(paramMap);
            customMapper.update(maps, api, "is_dump = 2");
        }
    }

    /**
     * Imports files already on local disk. It selects DataObjects whose blob field is set,
     * optionally only the one named by param.getApi(). It takes the root folder from the param, or
     * from system config when the param is blank. Each file in root/api is named by a record Id
     * and is handed to moveFile.
     */
    @Override
    public ReturnT<String> transform(FileTransformParam param) {
        List<DataObject> list;
        if (StringUtils.isBlank(param.getApi())) {
            LambdaQueryWrapper<DataObject> qw = Wrappers.lambdaQuery(DataObject.class);
            qw.isNotNull(DataObject::getBlobField);
            list = dataObjectService.list(qw);
        } else {
            LambdaQueryWrapper<DataObject> qw = Wrappers.lambdaQuery(DataObject.class);
            qw.in(DataObject::getName, param.getApi()).isNotNull(DataObject::getBlobField);
            list = dataObjectService.list(qw);
        }

        String path = param.getPath();
        if (StringUtils.isBlank(path)) {
            // Used only when the caller gave no path; the config row is read by its
            // FILE_TRANSFORM_PATH code.
            path = systemConfigService.getById(SystemConfigCode.FILE_TRANSFORM_PATH).getValue();
        }
        log.info("transform path:{}", path);
        for (DataObject dataObject : list) {
            String api = dataObject.getName();
            String apiPath = path + "/" + api;
            String fileName;
            File root = FileUtils.getFile(apiPath);
            log.info("transform api:{}, apiPath:{}", api, apiPath);
            File[] files = root.listFiles();
            // listFiles returns null when the folder is missing or unreadable. isNotEmpty covers
            // both null and an empty folder, so such an api is skipped.
            if (ArrayUtils.isNotEmpty(files)) {
                fileName = getName(api);
                // Files are processed on a parallel stream, each touching its own row and file. A
                // RuntimeException from moveFile, such as a failed copy, propagates out of forEach
                // and ends transform early.
                Arrays.stream(files).parallel().forEach(file -> {
                    moveFile(api, fileName, file);
                });
            }
        }
        return ReturnT.SUCCESS;
    }

    /**
     * Moves one local file into dump storage for the record whose Id equals the file name. If no
     * row matches, or the row is already dumped, the file is left where it is. Otherwise the file
     * is copied to the server location or uploaded to OSS, the source file is deleted, and the row
     * gets is_dump = 1 and the url key, using the same api/id_name layout as dumpFile.
     */
    private void moveFile(String api, String name, File file) {
        String id = file.getName();
        List<Map<String, Object>> datas = customMapper.list("Id, url, is_dump," + name, api, "Id = '" + id + "'");
        if (CollectionUtils.isEmpty(datas)) {
            log.warn("api:{} id {} not exist", api, id);
            return;
        }
        Map<String, Object> data = datas.get(0);
        Boolean isDump = (Boolean) data.get("is_dump");
        // Already dumped rows are left untouched so an existing stored copy and url are kept.
        if (BooleanUtils.isTrue(isDump)) {
            log.warn("api:{} id {} isDump continue", api, id);
            return;
        }
        String fileName = (String) data.get(name);
        String filePath = api + "/" + id + "_" + fileName;
        switch (Const.FILE_TYPE) {
            case SERVER:
                try {
                    FileUtils.copyFile(file, resolveServerFile(filePath));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            case OSS:
                OssUtil.upload(file, filePath);
                break;
            default:
                log.error("id: {}, no mapping dump type", id);
        }
        // Reached only when the store step did not throw. The boolean result of delete is not
        // checked.
        file.delete();
        List<Map<String, Object>> maps = Lists.newArrayList();
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("key", "is_dump");
        paramMap.put("value", 1);
        maps.add(paramMap);
        Map<String, Object> paramMap1 = Maps.newHashMap();
        paramMap1.put("key", "url");
        paramMap1.put("value", filePath);
        maps.add(paramMap1);
        customMapper.updateById(api, maps, id);
        try {
            TimeUnit.MILLISECONDS.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams a download into the server file, resuming after a broken connection. offset counts
     * the bytes written so far. For example, if 20000 bytes were written when the stream fails,
     * the url is requested again, 20000 bytes are skipped on the new stream, and writing continues
     * at file position 20000. A failure before any byte was written is rethrown to the caller's
     * retry loop.
     */
    private void dumpToServer(Map<String, String> headers, String id, String filePath, String url, Response response,
                              InputStream inputStream) throws IOException {
        String path = Const.SERVER_FILE_PATH + "/" + filePath;
        log.info("--------文件名称：" + path);
        long offset = 0;
        // resolveServerFile turns the relative path into a file under SERVER_FILE_PATH or throws
        // before anything is opened.
        RandomAccessFile accessFile = new RandomAccessFile(resolveServerFile(filePath), "rw");

        // on a broken stream, reconnect and resume writing from the bytes already written
        try {
            while (true) {
                try {
                    byte[] buf = new byte[8192];
                    int len = 0;
                    if (offset > 0) {
                        inputStream.skip(offset);
                        accessFile.seek(offset);
                    }
                    while ((len = inputStream.read(buf)) != -1) {
                        accessFile.write(buf, 0, len);
                        offset += len;
                    }
                } catch (Exception e) {
                    // A failure with some bytes already written is handled by reconnecting; a
                    // failure with none is rethrown.
                    if (offset > 0) {
                        log.warn("file dump to server EOF ERROR try to reconnect");
                        response.close();
                        // Sends the same request again with the same headers, so the new stream
                        // starts from byte 0 and is positioned by the skip at the top of the loop.
                        response = HttpUtil.doGet(url, null, headers);
                        assert response.body() != null;
                        inputStream = response.body().byteStream();
                        log.warn("reconnect success, id:{} skip {}", id, offset);
                    } else {
                        throw e;
                    }
                    continue;
                }
                break;
            }
        } finally {
            // Closes the file and whichever response is current, which is the reconnected one if a
            // retry happened.
            accessFile.close();
            response.close();
        }
    }

    /**
     * Joins the relative path onto SERVER_FILE_PATH and normalizes both the base and the result.
     * It throws unless the result still lies inside the base. For example, Attachment/../../x
     * normalizes to a path above the base and is rejected.
     */
    private static File resolveServerFile(String filePath) throws IOException {
        Path base = Paths.get(Const.SERVER_FILE_PATH + "/").toAbsolutePath().normalize();
        Path target = Paths.get(Const.SERVER_FILE_PATH + "/" + filePath).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("file path is outside of server file path: " + filePath);
        }
        return target.toFile();
    }

    /**
     * Returns the column that holds a record's original file name: PathOnClient when api matches
     * Const.CONTENT_VERSION ignoring case, otherwise Name.
     */
    private static String getName(String api) {
        String name = "Name";
        if (Const.CONTENT_VERSION.equalsIgnoreCase(api)) {
            name = "PathOnClient";
        }
        return name;
    }

    /**
     * Uploads stored files to the target, one task per ContentDocument row that has no new_id.
     * Each task sends that document's not-yet-uploaded rows in ascending VersionNumber. The
     * response for version 1 is resolved to the new document id through
     * commonService.getDocumentId and saved as ContentDocument.new_id. Later versions send that id
     * as ContentDocumentId, which is why a document's versions run sequentially inside one task.
     */
    @Override
    public void uploadFile(String api, String field, Boolean singleThread) {
        log.info("upload file api:{}, field:{}", api, field);

        PartnerConnection connect = salesforceTargetConnect.createConnect();
        String token = connect.getSessionHeader().getSessionId();
        List<Future<?>> futures = Lists.newArrayList();
        String extraSql = "";
        if (dataFieldService.hasDeleted(api)) {
            extraSql += "AND IsDeleted = false ";
        }
        // This check sits outside the try block, so when it throws, the is_upload reset in finally
        // does not run.
        if (Const.FILE_TYPE == FileType.SERVER) {
            File dir = new File(Const.SERVER_FILE_PATH + "/" + api);
            if (!dir.exists()) {
                throw new RuntimeException("找不到文件路径");
            }
        }

        try {
            List<Map<String, Object>> documentList = customMapper.list("Id", "ContentDocument", "new_id is null");

            for(Map<String,Object> documentMap:documentList){
                String documentId =(String) documentMap.get("Id");
                List<Map<String, Object>> list = customMapper.list("Id, url, PathOnClient, Title, ContentDocumentId, VersionNumber", api,
                        "ContentDocumentId = '" + documentId+"' and new_id is null ORDER BY VersionNumber ASC");
                if (CollectionUtils.isEmpty(list)) {
                    continue;
                }
                Future<?> future = salesforceExecutor.execute(() -> {
                    String newDocumentId = null;
                    // Versions share newDocumentId, so they must run in order within this single
                    // task; version 1 has to finish before the others can refer to it.
                    for(Map<String, Object> map:list){
                        String id = null;
                        List<Map<String, Object>> maps1 = Lists.newArrayList();
                        boolean isUpload = true;
                        int failCount = 0;
                        CloseableHttpResponse response = null;
                        String respContent= null;
                        while (true) {
                            try {
                                id = (String) map.get("Id");
                                String urlFileName = (String) map.get("url");
                                String fileName = (String) map.get("PathOnClient");
                                String title =  (String)map.get("Title");
                                String oldDocumentId = (String)map.get("ContentDocumentId");
                                // VersionNumber is read through toString so any numeric column
                                // type parses the same way.
                                Integer versionNumber = Integer.valueOf(map.get("VersionNumber").toString());

                                if (StringUtils.isNotBlank(urlFileName)) {
                                    String filePath = Const.SERVER_FILE_PATH + "/" + urlFileName;
                                    File file = new File(filePath);
                                    boolean exists = file.exists();
                                    // A missing file leaves the retry loop without updating the
                                    // row, so new_id stays null and the row is selected again on a
                                    // later run.
                                    if(!exists){
                                        log.info("文件不存在");
                                        break;
                                    }
                                    String url = uploadUrl + String.format(Const.SF_UPLOAD_FILE_URL,
                                            api);
                                    HttpPost httpPost = new HttpPost(url);
                                    httpPost.setHeader("Authorization", "Bearer " + token);
                                    httpPost.setHeader("connection", "keep-alive");
                                    JSONObject entityJson = new JSONObject();
                                    entityJson.put("title", title);
                                    entityJson.put("pathOnClient", fileName);
                                    if(newDocumentId!=null){
                                        entityJson.put("ContentDocumentId", newDocumentId);
                                    }
                                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                                    builder.addTextBody("entity_content", entityJson.toJSONString(),
                                            ContentType.APPLICATION_JSON);
                                    builder.addBinaryBody("VersionData", new FileInputStream(file),
                                            ContentType.APPLICATION_OCTET_STREAM, fileName);
                                    HttpEntity entity = builder.build();
                                    httpPost.setEntity(entity);
                                    CloseableHttpClient httpClient = HttpClients.createDefault();
                                    response = httpClient.execute(httpPost);
                                    // A missing response or a status of 400 and above is thrown so
                                    // the catch block counts it as a failed attempt.
                                    if(response==null || response.getStatusLine() == null || response.getStatusLine().getStatusCode() >=400){
                                        throw new RuntimeException();
                                    }else {
                                        HttpEntity he = response.getEntity();
                                        // An empty entity or a blank id also ends the retry loop
                                        // without updating the row.
                                        if(he==null) break;
                                        respContent = EntityUtils.toString(he, "UTF-8");
                                        // The id field of the response JSON is the new record's id
                                        // on the target, stored as this row's new_id.
                                        String newId = JSONObject.parseObject(respContent).get("id").toString();
                                        if(StringUtils.isBlank(newId)) break;
                                        Map<String, Object> paramMap1 = Maps.newHashMap();
                                        paramMap1.put("key", "new_id");
                                        paramMap1.put("value", newId);
                                        maps1.add(paramMap1);
                                        if(versionNumber==1){
                                            String dId = commonService.getDocumentId(connect,newId);
                                            List<Map<String, Object>> dList = new ArrayList<>();
                                            Map<String, Object> dMap = Maps.newHashMap();
                                            dMap.put("key", "new_id");
                                            dMap.put("value", dId);
                                            dList.add(dMap);
                                            // Storing the mapping on ContentDocument removes the
                                            // document from the new_id is null query on later
                                            // runs.
                                            customMapper.updateById("ContentDocument", dList, oldDocumentId);
                                            newDocumentId = dId;
                                        }
                                    }
                                }
                                Map<String, Object> paramMap1 = Maps.newHashMap();
                                paramMap1.put("key", "is_upload");
                                paramMap1.put("value", isUpload);
                                maps1.add(paramMap1);
                                customMapper.updateById(api, maps1, id);
                                TimeUnit.MILLISECONDS.sleep(1);
                                break;
                            } catch (Exception ex) {
                                log.error("upload file error, id: {}", id, ex);
                                failCount++;
                                // Before the 30 second wait, the previous response is closed. The
                                // enclosing while then starts a fresh attempt with no continue
                                // needed.
                                if (Const.MAX_FAIL_COUNT >= failCount) {
                                    if (response != null){
                                        try {
                                            response.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        TimeUnit.SECONDS.sleep(30);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }else {
                                    // The failure update also writes any new_id entry added to
                                    // maps1 before the error.
                                    Map<String, Object> paramMap1 = Maps.newHashMap();
                                    paramMap1.put("key", "is_upload");
                                    paramMap1.put("value", 2);
                                    maps1.add(paramMap1);
                                    customMapper.updateById(api, maps1, id);
                                    break;
                                }
                            }
                        }
                    }
                }, 0, 0);
                futures.add(future);
                // Single-thread mode awaits each document's task before submitting the next one.
                if (singleThread) {
                    salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                }
            }

            if (!singleThread) {
                salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
            }
            log.info("upload file success api:{}, field:{}", api, field);
        } catch (Throwable throwable) {
            log.error("upload file error", throwable);
            salesforceExecutor.remove(futures.toArray(new Future[0]));
        } finally {
            // Resets rows marked 2 to 0 on both success and failure, so they are retried on the
            // next call.
            List<Map<String, Object>> maps = Lists.newArrayList();
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("key", "is_upload");
            paramMap.put("value", 0);
            maps.add(paramMap);
            customMapper.update(maps, api, "is_upload = 2");
        }
    }


    /**
     * Uploads each row with is_upload = 0 as a child of its parent record on the target.
     * Parent_type names the parent's table in the mirror, and that row's new_id becomes the
     * parentId sent with the file. One task is submitted per row and all of them are awaited once
     * at the end.
     */
    @Override
    public void uploadFileToAttachment(String api, String field, Boolean singleThread) {
        log.info("upload file api:{}, field:{}", api, field);

        PartnerConnection connect = salesforceTargetConnect.createConnect();
        String token = connect.getSessionHeader().getSessionId();
        List<Future<?>> futures = Lists.newArrayList();
        String extraSql = "";
        if (dataFieldService.hasDeleted(api)) {
            extraSql += "AND IsDeleted = false ";
        }
        if (Const.FILE_TYPE == FileType.SERVER) {
            File dir = new File(Const.SERVER_FILE_PATH + "/" + api);
            if (!dir.exists()) {
                throw new RuntimeException("找不到文件路径");
            }
        }

        try {
            List<Map<String, Object>> list = customMapper.list("Id, ParentId, Name, url, Description, Parent_type", api,
                    "is_upload = 0");

            for(Map<String,Object> map :list){
                Future<?> future = salesforceExecutor.execute(() -> {
                    String id = null;
                    List<Map<String, Object>> maps1 = Lists.newArrayList();
                    boolean isUpload = true;
                    int failCount = 0;
                    CloseableHttpResponse response = null;
                    String respContent= null;
                    while (true) {
                        try {
                            id = (String) map.get("Id");
                            String urlFileName = (String) map.get("url");
                            String parentId = (String) map.get("ParentId");
                            String parentType = (String) map.get("Parent_type");


                            if (StringUtils.isNotBlank(urlFileName)) {
                                String filePath = Const.SERVER_FILE_PATH + "/" + urlFileName;
                                File file = new File(filePath);
                                boolean exists = file.exists();
                                // return ends the whole task without updating the row, so it keeps
                                // is_upload = 0 and is selected again next time.
                                if(!exists){
                                    log.info("文件不存在");
                                    return;
                                }
                                String fileName = file.getName();
                                // The parent type must have a DataObject row before it is used
                                // below as a table name.
                                QueryWrapper<DataObject> qw = new QueryWrapper<>();
                                qw.eq("name",parentType);
                                List<DataObject> objects = dataObjectService.list(qw);
                                if(objects.size()==0){
                                    log.info("关联对象不存在： {}",parentType);
                                    return;
                                }
                                // Reads new_id from the parent's row, so the parent record must be
                                // uploaded before its attachments.
                                Map<String, Object> lMap = customMapper.getById("new_id",parentType, parentId);

                                String url = uploadUrl + String.format(Const.SF_UPLOAD_FILE_URL,
                                        api);
                                HttpPost httpPost = new HttpPost(url);
                                httpPost.setHeader("Authorization", "Bearer " + token);
                                httpPost.setHeader("connection", "keep-alive");
                                JSONObject entityJson = new JSONObject();
                                entityJson.put("parentId", lMap.get("new_id"));
                                entityJson.put("Name", fileName);
                                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                                // Part names data and Body, rather than entity_content and
                                // VersionData as in uploadFile, carry the JSON fields and the
                                // binary content.
                                builder.addTextBody("data", entityJson.toJSONString(),
                                        ContentType.APPLICATION_JSON);
                                builder.addBinaryBody("Body", new FileInputStream(file),
                                        ContentType.APPLICATION_OCTET_STREAM, fileName);
                                HttpEntity entity = builder.build();
                                httpPost.setEntity(entity);
                                CloseableHttpClient httpClient = HttpClients.createDefault();
                                response = httpClient.execute(httpPost);
                                if(response==null || response.getStatusLine() == null || response.getStatusLine().getStatusCode() >=400){
                                    throw new RuntimeException();
                                }else {
                                    HttpEntity he = response.getEntity();
                                    // With no response entity the row is still marked uploaded,
                                    // only without a new_id.
                                    if(he!=null) {
                                        respContent = EntityUtils.toString(he, "UTF-8");
                                        String newId = JSONObject.parseObject(respContent).get("id").toString();
                                        Map<String, Object> paramMap1 = Maps.newHashMap();
                                        paramMap1.put("key", "new_id");
                                        paramMap1.put("value", newId);
                                        maps1.add(paramMap1);
                                    }
                                }
                            }
                            Map<String, Object> paramMap1 = Maps.newHashMap();
                            paramMap1.put("key", "is_upload");
                            paramMap1.put("value", isUpload);
                            maps1.add(paramMap1);
                            customMapper.updateById(api, maps1, id);
                            TimeUnit.MILLISECONDS.sleep(1);
                            break;
                        } catch (Exception ex) {
                            log.error("upload file error, id: {}", id, ex);
                            failCount++;
                            if (Const.MAX_FAIL_COUNT >= failCount) {
                                if (response != null){
                                    try {
                                        response.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    TimeUnit.SECONDS.sleep(30);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }else {
                                Map<String, Object> paramMap1 = Maps.newHashMap();
                                paramMap1.put("key", "is_upload");
                                paramMap1.put("value", 2);
                                maps1.add(paramMap1);
                                customMapper.updateById(api, maps1, id);
                                break;
                            }
                        }
                    }
                }, 0, 0);
                futures.add(future);
            }
            // Awaits all row tasks together.
            salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
            log.info("upload file success api:{}, field:{}", api, field);
        } catch (Throwable throwable) {
            log.error("upload file error", throwable);
            salesforceExecutor.remove(futures.toArray(new Future[0]));
        } finally {
            // Same reset as in uploadFile: rows marked 2 go back to 0 for the next run.
            List<Map<String, Object>> maps = Lists.newArrayList();
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("key", "is_upload");
            paramMap.put("value", 0);
            maps.add(paramMap);
            customMapper.update(maps, api, "is_upload = 2");
        }
    }

}
