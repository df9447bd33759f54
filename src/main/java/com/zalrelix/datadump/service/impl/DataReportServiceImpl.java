/*
 * Reads data-comparison reports together with their detail rows. getPage and getList share one
 * filter, built from the report's non-null fields plus a membership test on the comma-separated
 * apis column; getDataReportVos then copies each report into a view object and attaches its
 * details fetched with one IN query. An empty result yields an empty list without the detail
 * query.
 */
package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.DataReport;
import com.zalrelix.datadump.entity.DataReportDetail;
import com.zalrelix.datadump.mapper.DataReportMapper;
import com.zalrelix.datadump.service.DataReportDetailService;
import com.zalrelix.datadump.service.DataReportService;
import com.zalrelix.datadump.vo.DataReportVo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 数据对比
 服务实现类
 * </p>
 */
@Service
public class DataReportServiceImpl extends ServiceImpl<DataReportMapper, DataReport> implements DataReportService {

    @Resource
    private DataReportDetailService dataReportDetailService;

    @Override
    public Collection<DataReportVo> getPage(Page<DataReport> page, DataReport dataReport) {
        LambdaQueryWrapper<DataReport> qw = getQuery(dataReport);
        // page fills the passed Page in place, and its records are read back from it.
        page(page, qw);
        List<DataReport> list = page.getRecords();

        return getDataReportVos(list);
    }

    @Override
    public Collection<DataReportVo> getList(DataReport dataReport) {
        LambdaQueryWrapper<DataReport> qw = getQuery(dataReport);
        List<DataReport> list = list(qw);

        return getDataReportVos(list);
    }

    private Collection<DataReportVo> getDataReportVos(List<DataReport> list) {
        Map<Integer, DataReportVo> maps = null;
        if (CollectionUtils.isNotEmpty(list)) {
            // Keyed by report id; Collectors.toMap throws IllegalStateException on a repeated id.
            maps = list.stream().collect(Collectors.toMap(DataReport::getId, t -> {
                DataReportVo dataReportVo = new DataReportVo();
                BeanUtils.copyProperties(t, dataReportVo);

                return dataReportVo;
            }));
            LambdaQueryWrapper<DataReportDetail> dqw = Wrappers.lambdaQuery(DataReportDetail.class);
            // One query fetches the details of every listed report instead of one query per
            // report.
            dqw.in(DataReportDetail::getReportId, maps.keySet());
            List<DataReportDetail> details = dataReportDetailService.list(dqw);
            for (DataReportDetail detail : details) {
                // Each detail's reportId is a key of maps, because the query filtered on exactly
                // those keys.
                DataReportVo dataReportVo = maps.get(detail.getReportId());
                dataReportVo.getList().add(detail);
            }
        }

        if (maps == null) {
            return Collections.emptyList();
        }

        // This is the map's values view, so its order follows the map, not the query.
        return maps.values();
    }

    private static LambdaQueryWrapper<DataReport> getQuery(DataReport dataReport) {
        // The entity's non-null fields become equality conditions.
        LambdaQueryWrapper<DataReport> qw = Wrappers.lambdaQuery(dataReport);
        if (StringUtils.isNotBlank(dataReport.getApis())) {
            // MySQL find_in_set matches when the given api is one item of the comma-separated apis
            // column, e.g. "Contact" matches "Account,Contact".
            qw.apply("find_in_set({0}, apis)", dataReport.getApis());
            // Cleared so apis is not also compared for equality; this changes the caller's object.
            dataReport.setApis(null);
        }
        return qw;
    }
}
