/*
 * Holds a data report row together with its detail rows, which the report endpoints return under
 * the JSON key list. The list starts empty.
 */
package com.zalrelix.datadump.vo;

import com.zalrelix.datadump.entity.DataReport;
import com.zalrelix.datadump.entity.DataReportDetail;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class DataReportVo extends DataReport {

    private static final long serialVersionUID = 1L;

    private List<DataReportDetail> list = new ArrayList<>();
}
