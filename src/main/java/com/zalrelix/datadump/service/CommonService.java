package com.zalrelix.datadump.service;

import com.alibaba.fastjson2.JSONArray;
import com.zalrelix.datadump.param.SalesforceParam;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.sobject.SObject;
import com.xxl.job.core.biz.model.ReturnT;

import java.util.List;

/**
 * Methods returning ReturnT give an xxl-job result, and all of them may also throw.
 */
public interface CommonService {

    /**
     * 数据迁移
     * @param param
     * @return
     */
    ReturnT<String> increment(SalesforceParam param) throws Exception;

    /**
     * 全量数据迁移
     * @param param
     * @return
     */
    ReturnT<String> dump(SalesforceParam param) throws Exception;

    /**
     * 查询SF对象数据
     * @param partnerConnection
     * @param param
     * @return
     */
    Integer countSfNum(PartnerConnection partnerConnection, SalesforceParam param) throws Exception;

    /**
     * Declares Throwable, so callers must catch Throwable (not just Exception) or rethrow it.
     * Unlike the other methods, it has no result wrapper and returns a plain Integer.
     */
    Integer saveOrUpdate(String api, List<String> fields, SObject[] records, JSONArray objects, boolean insert) throws Throwable;

    /**
     * 检查API名称
     * @param apiName 对象名称
     * @param createBatch 是否生成批次
     * @throws Exception
     */
    void checkApi(String apiName, Boolean createBatch) throws Exception;

    /**
     * 创建API
     * @param param
     * @return
     */
    ReturnT<String> createApi(SalesforceParam param) throws Exception;

    /**
     * 查询所有API列表
     * @return
     */
    ReturnT<String> getAllApi() throws Exception;

    /**
     * 将未迁移的V模式ContentDocumentLink在目标org中创建，并回写新id
     * @param paramStr 任务参数
     * @return
     */
    ReturnT<String> getDocumentLink(String paramStr) throws Exception;

    /**
     * 获取指定文档ID
     * @param partnerConnection 连接
     * @param contentVersionId 文档版本ID
     * @return
     * @throws Exception
     */
    String getDocumentId(PartnerConnection partnerConnection, String contentVersionId) throws Exception;

    /**
     * 删除关联对象在本地无表的FeedItem、FeedComment数据
     * @param param 参数
     * @return
     * @throws Exception
     */
    ReturnT<String> getChatter(SalesforceParam param) throws Exception;
}
