/*
 * Lists stored file records page by page and moves rich-text images between a remote service and
 * local disk in two stages. The two list methods count the matching rows, then fetch one page,
 * newest first, and map each row to a FileManageVo. dumpImg downloads the image for each
 * object_rich_text row with is_dump 0 into a richText folder under Const.SERVER_FILE_PATH, then
 * stores its relative path and sets is_dump to 1. uploadImg reads rows with is_dump 1 and
 * is_upload 0, joins each record's images for one field into inline base64 HTML, and sends that in
 * one PATCH, setting is_upload to 1 on success. Both stages run their work as tasks on
 * SalesforceExecutor and share state only through object_rich_text, so a row must be dumped before
 * it can be uploaded.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.service.FileManagerService;
import com.zalrelix.datadump.util.EmailUtil;
import com.zalrelix.datadump.util.HttpUtil;
import com.zalrelix.datadump.vo.FileManageVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FileManagerServiceImpl implements FileManagerService {
    private static final Logger log = LoggerFactory.getLogger(FileManagerServiceImpl.class);

    /**
     * Generic query helper: each call passes a column list, a table name and the text that follows
     * the table, which the methods here build by hand.
     */
    @Autowired
    private CustomMapper customMapper;
    @Autowired
    private SalesforceExecutor salesforceExecutor;

    /**
     * Base URL; Const.SF_RICH_TEXT_FILE_URL, formatted with object, record, field and field id, is
     * appended to it for each image download.
     */
    @Value("${sf.file-download-url}")
    private String downloadUrl;
    /**
     * Base URL; Const.SF_UPLOAD_RICH_TEXT_FILE_URL, formatted with object and new record id, is
     * appended to it for each PATCH.
     */
    @Value("${sf.file-upload-url}")
    private String uploadUrl;

    /**
     * Pages through the latest versions in Const.CONTENT_VERSION; a null flag or name leaves out
     * that filter, and the flag values go into the condition text as given.
     */
    @Override
    public Page<FileManageVo> getDocFileList(Integer isDump, Integer isUpload, String name, Integer page, Integer pageSize) {
        String sql = "";
        if (isDump != null) sql += " and is_dump = " + isDump;
        if (isUpload != null) sql += " and is_upload = " + isUpload;

        // escape quotes so the name cannot break out of the literal
        if (name != null) sql += " and Title like '%" + name.replace("\\", "\\\\").replace("'", "''") + "%'";
        // The count runs before the ordering and limit are appended, so total covers every
        // matching row, not just the current page.
        Object total = this.customMapper.list("COUNT(*) AS total", Const.CONTENT_VERSION, "IsLatest = 1" + sql).get(0).get("total");

        sql += " order by CreatedDate desc";
        if (page != null && pageSize != null) {
            // The offset is (page - 1) * pageSize, so page 3 with size 20 gives "limit 40,20"; if
            // either value is null, all matching rows are returned.
            sql += " limit " + (page - 1) * pageSize + "," + pageSize;
        }

        List<Map<String, Object>> list = this.customMapper.list("Id,CreatedDate,LastModifiedDate,Title,is_upload,is_dump,new_id,url", Const.CONTENT_VERSION, "IsLatest = 1" + sql);

        List<FileManageVo> fileManageVos = new ArrayList<>();
        for (Map<String, Object> map : list) {
            FileManageVo fileManageVo = new FileManageVo();
            fileManageVo.setId(map.get("Id").toString());
            fileManageVo.setNewId((String) map.get("new_id"));
            fileManageVo.setFileName(map.get("Title").toString());
            fileManageVo.setUrl((String) map.get("url"));
            // Boolean.valueOf is true only for the text "true" in any case, so the flag becomes 1
            // only then and 0 for any other stored value.
            fileManageVo.setIsUpload(Boolean.valueOf(map.get("is_upload").toString()) ? 1 : 0);
            fileManageVo.setIsDump(Boolean.valueOf(map.get("is_dump").toString()) ? 1 : 0);
            fileManageVos.add(fileManageVo);
        }

        Page<FileManageVo> fileManageVoPage = new Page<>();
        fileManageVoPage.setRecords(fileManageVos);
        // The count is cast to Number so that whatever numeric type it comes back as converts to
        // long.
        fileManageVoPage.setTotal(((Number) total).longValue());
        fileManageVoPage.setCurrent(page);
        fileManageVoPage.setSize(pageSize);
        return fileManageVoPage;
    }

    /**
     * Same paging flow as getDocFileList, but over the Attachment table, matching and reporting
     * the Name column instead of Title.
     */
    @Override
    public Page<FileManageVo> getAttachmentFileList(Integer isDump, Integer isUpload, String name, Integer page, Integer pageSize) {
        String sql = "";
        if (isDump != null) sql += " and is_dump = " + isDump;
        if (isUpload != null) sql += " and is_upload = " + isUpload;

        // escape quotes so the name cannot break out of the literal
        if (name != null) sql += " and Name like '%" + name.replace("\\", "\\\\").replace("'", "''") + "%'";
        // As above, the count is taken before ordering and the limit are added.
        Object total = this.customMapper.list("COUNT(*) AS total", "Attachment", sql).get(0).get("total");

        sql += " order by CreatedDate desc";
        if (page != null && pageSize != null) {
            sql += " limit " + (page - 1) * pageSize + "," + pageSize;
        }

        List<Map<String, Object>> list = this.customMapper.list("Id,CreatedDate,LastModifiedDate,`Name`,is_upload,is_dump,new_id,url", "Attachment", sql);

        List<FileManageVo> fileManageVos = new ArrayList<>();
        for (Map<String, Object> map : list) {
            FileManageVo fileManageVo = new FileManageVo();
            fileManageVo.setId(map.get("Id").toString());
            fileManageVo.setNewId((String) map.get("new_id"));
            // Name fills the same fileName slot that Title fills for documents.
            fileManageVo.setFileName(map.get("Name").toString());
            fileManageVo.setUrl((String) map.get("url"));
            fileManageVo.setIsUpload(Boolean.valueOf(map.get("is_upload").toString())? 1 : 0);
            fileManageVo.setIsDump(Boolean.valueOf(map.get("is_dump").toString()) ? 1 : 0);
            fileManageVos.add(fileManageVo);
        }
        Page<FileManageVo> fileManageVoPage = new Page<>();
        fileManageVoPage.setRecords(fileManageVos);
        fileManageVoPage.setTotal(((Number) total).longValue());
        fileManageVoPage.setCurrent(page);
        fileManageVoPage.setSize(pageSize);
        return fileManageVoPage;
    }

    /**
     * Downloads every pending rich-text image to local disk, one task per row; it returns a
     * message when nothing is pending and null otherwise, even after failures.
     */
    @Override
    public Object dumpImg(String token) {
        List<Map<String, Object>> list = this.customMapper.list("Id,record_id,object_api,file_name,field_id,field_api", "object_rich_text", "is_dump = 0");
        if (list.size() <= 0) return "没有需要转储的图片";
        List<Future<?>> futures = Lists.newArrayList();
        try {
            for (Map<String, Object> map : list) {
                // Each task works on one object_rich_text row; its update list stays empty unless
                // the download succeeds.
                Future<?> future = this.salesforceExecutor.execute(() -> {
                    List<Map<String, Object>> maps = Lists.newArrayList();
                    String id = map.get("Id").toString();
                    String recordId = map.get("record_id").toString();
                    String objectApi = map.get("object_api").toString();
                    String fileName = map.get("file_name").toString();
                    String fieldId = map.get("field_id").toString();
                    String fieldApi = map.get("field_api").toString();
                    // The master record is looked up by record_id in the table named by
                    // object_api; if it is missing, the task ends with an exception and nothing is
                    // written.
                    Map<String, Object> objectMap = this.customMapper.getById("Id", objectApi, recordId);
                    if (objectMap.isEmpty()) {
                        throw new RuntimeException("找不到对应主数据");
                    }

                    // mkdir creates only the last folder, so Const.SERVER_FILE_PATH itself must
                    // already exist.
                    File richTextDir = new File(Const.SERVER_FILE_PATH + "/richText");
                    if (!richTextDir.exists()) {
                        richTextDir.mkdir();
                    }
                    // A millisecond timestamp prefix keeps repeated file names apart; the path is
                    // kept relative so that uploadImg can prefix Const.SERVER_FILE_PATH again.
                    String filePath = "richText/" + System.currentTimeMillis() + "_" + fileName;
                    Map<String, String> headers = Maps.newHashMap();
                    headers.put("Authorization", "Bearer " + token);
                    headers.put("connection", "keep-alive");
                    String url = this.downloadUrl + String.format(Const.SF_RICH_TEXT_FILE_URL, objectApi, recordId, fieldApi, fieldId);
                    Response response = null;
                    try {
                        // The canonical path must stay inside richText, so a file name such as
                        // "../x" that resolves outside it is rejected before any request is made.
                        File targetFile = new File(Const.SERVER_FILE_PATH + "/" + filePath).getCanonicalFile();
                        if (!targetFile.toPath().startsWith(richTextDir.getCanonicalFile().toPath())) {
                            throw new IOException("invalid file name: " + fileName);
                        }
                        response = HttpUtil.doGet(url, null, headers);
                        // A non-200 status or a missing body writes nothing and leaves the row's
                        // update list empty.
                        if (response.body() != null && response.code() == 200) {
                            InputStream inputStream = response.body().byteStream();
                            String path = Const.SERVER_FILE_PATH + "/" + filePath;
                            // Counts the bytes written so far; it is the resume point after a
                            // dropped connection.
                            long offset = 0;
                            RandomAccessFile accessFile = new RandomAccessFile(path, "rw");
                            try {
                                while (true) {
                                    try {
                                        byte[] buf = new byte[1024 * 8];
                                        int len = 0;
                                        // After a reconnect, the fresh stream skips the bytes
                                        // already saved and the file is positioned at the same
                                        // point, so writing continues where it stopped.
                                        if (offset > 0) {
                                            inputStream.skip(offset);
                                            accessFile.seek(offset);
                                        }
                                        while ((len = inputStream.read(buf)) != -1) {
                                            accessFile.write(buf, 0, len);
                                            offset += len;
                                        }
                                        break;
                                    } catch (Exception e) {
                                        // A failure before any byte arrived is rethrown to the
                                        // outer catch and abandons this image.
                                        if (offset <= 0) {
                                            throw e;
                                        }
                                        log.warn("file dump to server EOF ERROR try to reconnect");
                                        response.close();
                                        // There is no retry counter, so the loop keeps
                                        // reconnecting for as long as each failure happens after
                                        // some bytes were written.
                                        response = HttpUtil.doGet(url, null, headers);
                                        assert response.body() != null;
                                        inputStream = response.body().byteStream();
                                        log.warn("reconnect success, id:{} skip {}", recordId, offset);
                                    }
                                }
                            } finally {
                                accessFile.close();
                            }

                            // The relative path, not the absolute one, goes into file_url.
                            Map<String, Object> paramMap = Maps.newHashMap();
                            paramMap.put("key", "file_url");
                            paramMap.put("value", filePath);
                            maps.add(paramMap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }
                    // a failed download leaves is_dump 0, so a later run tries the image again
                    if (maps.isEmpty()) {
                        return;
                    }
                    // is_dump joins file_url in the same update list, so both columns change in
                    // one updateById call.
                    Map<String, Object> paramMap = Maps.newHashMap();
                    paramMap.put("key", "is_dump");
                    paramMap.put("value", 1);
                    maps.add(paramMap);
                    this.customMapper.updateById("object_rich_text", maps, id);
                }, 0, 0);
                futures.add(future);
                // Waiting on all futures right after each submit means each image finishes before
                // the next task is submitted.
                this.salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));

            }
        } catch (Throwable throwable) {
            // Any throwable is logged and the submitted futures are removed; the method still
            // returns null.
            log.error("dump file error", throwable);
            this.salesforceExecutor.remove(futures.toArray(new Future[0]));
        }
        return null;
    }

    /**
     * Pushes dumped images back, one task per record and field pair, and returns without waiting
     * for the tasks to finish.
     */
    @Override
    public Object uploadImg(String token) {

        // GROUP BY gives one entry per record and field, so each task sends a single PATCH
        // covering all of that field's images.
        List<Map<String, Object>> fieldList = this.customMapper.list("record_id,field_api", "object_rich_text", "is_upload = 0 and is_dump = 1 GROUP BY record_id,field_api");
        if (fieldList.size() <= 0) return "没有需要上传的图片";
        List<Future<?>> futures = Lists.newArrayList();
        try {
            File richTextDir = new File(Const.SERVER_FILE_PATH + "/richText");
            if (!richTextDir.exists()) {
                // The exception is caught below, which sends an email and returns the failure
                // message.
                throw new RuntimeException("找不到文件路径");
            }
            for (Map<String, Object> fieldMap : fieldList) {
                Future<?> future = this.salesforceExecutor.execute(() -> {
                    /**
                     * 根据字段分组
                     */
                    List<Map<String, Object>> list = this.customMapper.list("Id,record_id,object_api,file_name,field_id,field_api,file_url", "object_rich_text", "is_upload = 0 and is_dump = 1 and record_id = '" + fieldMap.get("record_id") + "'" + "and field_api = '" + fieldMap.get("field_api") + "'");
                    // Collects the HTML for every image in the group, in the order the rows come
                    // back.
                    StringBuffer imageBase64 = new StringBuffer();
                    List<String> ids = new ArrayList<>();
                    CloseableHttpResponse response = null;
                    String recordId = "";
                    String objectApi = "";
                    String fieldApi = "";
                    for (Map<String, Object> map : list) {
                        String id = map.get("Id").toString();
                        recordId = map.get("record_id").toString();
                        objectApi = map.get("object_api").toString();
                        fieldApi = map.get("field_api").toString();
                        String fileName = map.get("file_name").toString();
                        String fileUrl = map.get("file_url").toString();

                        // recordId is replaced by the master record's new_id, which is the id the
                        // PATCH URL targets.
                        Map<String, Object> objectMap = this.customMapper.getById("new_id", objectApi, recordId);
                        recordId = objectMap.get("new_id").toString();
                        // A row with a blank file_url adds no image, but its id is still added to
                        // ids, so it is marked uploaded if the PATCH succeeds.
                        if (StringUtils.isNotBlank(fileUrl)) {
                            String filePath = Const.SERVER_FILE_PATH + "/" + fileUrl;
                            File file = new File(filePath);
                            boolean exists = file.exists();
                            if (!exists) {
                                // the field is left as it is rather than overwritten without this image
                                log.info("文件不存在");
                                return;
                            }
                            log.info("开始组装参数");
                            // Each image becomes its own paragraph holding a PNG data URI with the
                            // file name as alt, so a group of two images yields two <p> blocks
                            // joined end to end.
                            String head = "<p><img src=\"data:image/png;base64,";
                            String end = "\" alt=\"" + fileName + "\"></img></p>";
                            try {
                                byte[] bytes = FileUtils.readFileToByteArray(file);
                                String encode = Base64.encodeBase64String(bytes);
                                StringBuffer richText = new StringBuffer();
                                richText.append(head);
                                richText.append(encode);
                                richText.append(end);
                                imageBase64.append(richText);
                            } catch (Exception e) {
                                log.error("文件转换base64失败", e);
                                // The email names the failing row id; the exception then ends this
                                // task before any request is made.
                                EmailUtil.send("富文本上传异常", id, "文件转换base64失败");
                                throw new RuntimeException("文件转换base64失败");
                            }
                        }
                        ids.add(id);
                    }
                    String url = this.uploadUrl + String.format(Const.SF_UPLOAD_RICH_TEXT_FILE_URL,
                            objectApi,
                            recordId);
                    HttpPatch httpPatch = new HttpPatch(url);
                    httpPatch.setHeader("Authorization", "Bearer " + token);
                    httpPatch.setHeader("connection", "keep-alive");
                    httpPatch.setHeader("Content-Type", "application/json;charset=UTF-8");
                    JSONObject bodyJson = new JSONObject();
                    // The field's whole value is set to the joined images, so the PATCH replaces
                    // the field rather than appending to it.
                    bodyJson.put(fieldApi, imageBase64);
                    StringEntity entity = new StringEntity(bodyJson.toString(), "UTF-8");
                    httpPatch.setEntity(entity);
                    // A new client is created for each task and closed in the finally block.
                    CloseableHttpClient httpClient = HttpClients.createDefault();
                    try {
                        response = httpClient.execute(httpPatch);
                        log.info("上传图片返回状态码:{}", response.getStatusLine().getStatusCode());
                        // Only 204 counts as success; any other status leaves every row in the
                        // group at is_upload 0 for a later run.
                        if (response.getStatusLine().getStatusCode() != 204) {
                            return;
                        }
                    } catch (Exception e) {
                        log.error("获取文件失败", e);
                        return;
                    } finally {
                        if (response != null) {
                            try {
                                response.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw new RuntimeException("文件转换base64失败");
                            }
                        }
                        try {
                            httpClient.close();
                        } catch (IOException e) {
                            log.error("close http client error", e);
                        }
                    }
                    // Each row in the group is marked with its own update.
                    for (String id : ids) {
                        List<Map<String, Object>> maps = Lists.newArrayList();
                        Map<String, Object> paramMap = Maps.newHashMap();
                        paramMap.put("key", "is_upload");
                        paramMap.put("value", 1);
                        maps.add(paramMap);
                        this.customMapper.updateById("object_rich_text", maps, id);
                    }
                }, 0, 0);
                // Tasks are only collected here and never waited on, so null is returned once all
                // are submitted, possibly before the uploads finish.
                futures.add(future);
            }
        } catch (Exception e) {
            log.error("上传图片失败", e);
            EmailUtil.send("上传图片失败", e.getMessage());
            // Removes the tasks submitted so far when setup or submission fails.
            this.salesforceExecutor.remove(futures.toArray(new Future[0]));
            return "上传图片失败";
        }
        return null;
    }


}
