/*
 * Request for a data dump: comma-separated object apis, type 1 for full stock or 2 for increments,
 * an optional date range and specific record ids.
 */
package com.zalrelix.datadump.param;

import com.alibaba.fastjson2.filter.Filter;
import com.alibaba.fastjson2.filter.PropertyFilter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
@ApiModel("数据迁移")
public class DataDumpParam {

    @ApiModelProperty("对象api，逗号分隔")
    private String api;
    @ApiModelProperty("类别 1存量 2增量")
    private Integer type;
    @ApiModelProperty("开始时间")
    private Date beginDate;
    @ApiModelProperty("结束时间")
    private Date endDate;
    @ApiModelProperty("记录id")
    private List<String> ids;

    /**
     * Keeps the long select list out of the param written into error mails.
     */
    public static Filter getFilter() {
        // Returning false omits a property, so only one named exactly select is dropped, whatever
        // object is serialized.
        return (PropertyFilter) (object, name, value) -> !"select".equals(name);
    }
}
