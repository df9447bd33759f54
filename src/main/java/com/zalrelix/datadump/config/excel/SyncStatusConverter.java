/*
 * Writes an Integer status column as text for EasyExcel: 1 becomes 正常, and any other value becomes
 * 误差 in a red font.
 */
package com.zalrelix.datadump.config.excel;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;

import org.apache.poi.ss.usermodel.IndexedColors;

public class SyncStatusConverter implements Converter<Integer> {

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<Integer> context) throws Exception {
        WriteCellData<String> writeCellData = new WriteCellData<>(context.getValue() == 1 ? "正常" : "误差");
        // 非正常状态时字体标红
        if (context.getValue() != 1) {
            WriteCellStyle writeCellStyle = new WriteCellStyle();
            WriteFont writeFont = new WriteFont();
            writeFont.setColor(IndexedColors.RED.getIndex());
            writeCellStyle.setWriteFont(writeFont);
            writeCellData.setWriteCellStyle(writeCellStyle);
        }
        return writeCellData;
    }
}
