/*
 * Lets EasyExcel read and write java.sql.Timestamp values as text cells, parsing on read and
 * formatting on write with one fixed pattern.
 */
package com.garralin.adf.gis.geodb.excel;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * java.sql.Timestamp 与Excel文本单元格(yyyy-MM-dd HH:mm:ss)之间的转换
 */
public class TimestampConverter implements Converter<Timestamp> {
    /**
     * Both directions share this pattern, so text written here reads back as the same second;
     * milliseconds are not part of the pattern and are dropped on write.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Class<?> supportJavaTypeKey() {
        return Timestamp.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Timestamp convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty,
                                       GlobalConfiguration globalConfiguration) throws Exception {
        String text = cellData.getStringValue();
        // A blank or whitespace-only cell reads as null instead of failing to parse.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // SimpleDateFormat keeps mutable state, so a new one is built per call rather than shared
        // across threads; text not matching the pattern throws ParseException.
        return new Timestamp(new SimpleDateFormat(PATTERN).parse(text.trim()).getTime());
    }

    @Override
    public WriteCellData<?> convertToExcelData(Timestamp value, ExcelContentProperty contentProperty,
                                               GlobalConfiguration globalConfiguration) {
        return new WriteCellData<>(new SimpleDateFormat(PATTERN).format(value));
    }
}
