/*
 * Reads spreadsheets through EasyExcel into string maps or lists, lists sheet and header names,
 * and writes or appends rows. The path-based methods share one convention. When the parent of the
 * path ends in .xls, .xlsx or .csv, that parent is the workbook and the name FileUtil derives from
 * the last segment is the sheet. Otherwise the first sheet is read, or Sheet1 is used when
 * writing. A static block registers a timestamp converter once, at class load.
 */
package com.garralin.adf.dms.common.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ConverterKeyBuild;
import com.alibaba.excel.converters.DefaultConverterLoader;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisStopException;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.garralin.adf.gis.geodb.excel.TimestampConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtil {
    private static final Logger log = LoggerFactory.getLogger(ExcelUtil.class);

    // 初始化静态变量
    private static final DecimalFormat decimalFormat = new DecimalFormat("###################.###########");

    static {
        // Runs once when the class is loaded, before any read or write through this class.
        registerConverter();
    }

    /**
     * Puts TimestampConverter into the write-converter map and the all-converter map from
     * DefaultConverterLoader, only where no converter already holds the key. Write keys use the
     * Java type alone; the full map keys on the Java type plus the Excel type. Any failure is
     * printed and swallowed, so class loading still succeeds.
     */
    public static void registerConverter() {
        try {
            // 获取写入时的转换器
            Map<ConverterKeyBuild.ConverterKey, Converter<?>> defaultWriteConverter = DefaultConverterLoader.loadDefaultWriteConverter();
            // 获取全部转换器
            Map<ConverterKeyBuild.ConverterKey, Converter<?>> allConverter = DefaultConverterLoader.loadAllConverter();
            // 创建时间转换器
            TimestampConverter timestampConverter = new TimestampConverter();
            // 未注册时加入写入转换器
            defaultWriteConverter.putIfAbsent(ConverterKeyBuild.buildKey(timestampConverter.supportJavaTypeKey()), timestampConverter);
            // 未注册时加入全部转换器
            allConverter.putIfAbsent(ConverterKeyBuild.buildKey(timestampConverter.supportJavaTypeKey(), timestampConverter.supportExcelTypeKey()), timestampConverter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<Map<String, String>> readExcel(String filePath) {
        List<Map<String, String>> result = new ArrayList<>();
        String completePath = filePath;
        String sheetName = "";

        File file = new File(completePath);
        // Example: for /data/book.xlsx/Sheet2 the parent /data/book.xlsx passes isExcel. The
        // workbook becomes that parent and the sheet name is derived from Sheet2. A plain
        // /data/book.xlsx keeps its path and reads sheet 0.
        if (isExcel(file.getParent())) {
            sheetName = FileUtil.getFileNameWithoutExtension(completePath);
            completePath = file.getParent();
        }

        List<Map> dataList;
        // headRowNumber(0) returns every row as data, header included, each row being a map from
        // column index to cell value.
        if (sheetName.length() > 0)
            dataList = EasyExcel.read(completePath).sheet().sheetName(sheetName).headRowNumber(0).doReadSync();
        else
            dataList = EasyExcel.read(completePath).sheet().sheetNo(0).headRowNumber(0).doReadSync();
        int rowCount = dataList.size();
        // Fewer than two rows means there are no data rows under the header, so an empty list is
        // returned.
        if (rowCount < 2)
            return result;

        // 首行为字段，作为存储的key值，为空的列跳过
        Map columnRow = dataList.get(0);
        // The header map's size bounds every row, so cells to the right of the header width are
        // dropped.
        int cellCount = columnRow.size();

        for (int i = 1; i < rowCount; i++) {
            //每一行
            Map row = dataList.get(i);
            Map<String, String> keyValue = new HashMap<>(0);
            // Rows that come back null are left out, so list positions may not match sheet row
            // numbers.
            if (row != null) {
                for (int j = 0; j < cellCount; j++) {
                    Object columnCell = columnRow.get(j);
                    // Columns with an empty header cell are skipped. If two headers share a name,
                    // the later column overwrites the earlier value.
                    if (columnCell == null)
                        continue;
                    Object cell = row.get(j);
                    String value = cell == null ? null : cell.toString();
                    keyValue.put(columnCell.toString(), value);
                }
                result.add(keyValue);
            }
        }
        return result;
    }

    public static List<List<String>> readExcelDataList(String filePath) {
        List<List<String>> result = new ArrayList<>();
        String completePath = filePath;
        String sheetName = "";

        File file = new File(completePath);
        if (isExcel(file.getParent())) {
            sheetName = FileUtil.getFileNameWithoutExtension(completePath);
            completePath = file.getParent();
        }

        List<Map> dataList;
        if (sheetName.length() > 0)
            dataList = EasyExcel.read(completePath).sheet().sheetName(sheetName).headRowNumber(0).doReadSync();
        else
            dataList = EasyExcel.read(completePath).sheet().sheetNo(0).headRowNumber(0).doReadSync();

        // Unlike readExcel, the header row is kept as the first list, and each row's values are
        // taken in its map's iteration order.
        dataList.forEach(m->{
            List<String> values = new ArrayList<>();
            m.values().forEach(d-> values.add(d == null ? null : d.toString()));
            result.add(values);
        });
        return result;
    }

    /**
     * Same header-keyed parsing as the path version, but the sheet comes from the argument. A null
     * or empty name means sheet 0.
     */
    public static List<Map<String, String>> readExcel(InputStream inputStream, String sheetName) {
        List<Map<String, String>> result = new ArrayList<>();
        List<Map> dataList;
        if (sheetName != null && sheetName.length() > 0)
            dataList = EasyExcel.read(inputStream).sheet().sheetName(sheetName).headRowNumber(0).doReadSync();
        else
            dataList = EasyExcel.read(inputStream).sheet().sheetNo(0).headRowNumber(0).doReadSync();

        int rowCount = dataList.size();
        if (rowCount < 2)
            return result;

        // 首行为字段，作为存储的key值，为空的列跳过
        Map columnRow = dataList.get(0);
        int cellCount = columnRow.size();

        for (int i = 1; i < rowCount; i++) {
            //每一行
            Map row = dataList.get(i);
            Map<String, String> keyValue = new HashMap<>(0);
            if (row != null) {
                for (int j = 0; j < cellCount; j++) {
                    Object columnCell = columnRow.get(j);
                    if (columnCell == null)
                        continue;
                    Object cell = row.get(j);
                    String value = cell == null ? null : cell.toString();
                    keyValue.put(columnCell.toString(), value);
                }
                result.add(keyValue);
            }
        }
        return result;
    }

    /**
     * Stream counterpart of readExcelDataList(String). The sheet is chosen by name, or sheet 0
     * when the name is null or empty.
     */
    public static List<List<String>> readExcelDataList(InputStream inputStream, String sheetName) {
        List<List<String>> result = new ArrayList<>();

        List<Map> dataList;
        if (sheetName != null && sheetName.length() > 0)
            dataList = EasyExcel.read(inputStream).sheet().sheetName(sheetName).headRowNumber(0).doReadSync();
        else
            dataList = EasyExcel.read(inputStream).sheet().sheetNo(0).headRowNumber(0).doReadSync();

        dataList.forEach(m->{
            List<String> values = new ArrayList<>();
            m.values().forEach(d-> values.add(d == null ? null : d.toString()));
            result.add(values);
        });
        return result;
    }

    public static List<String> readExcelSheets(String filePath) {
        List<String> result = new ArrayList<>();

        // try-with-resources closes the reader even if listing fails. Names come back in the order
        // sheetList gives them.
        try (ExcelReader excelReader = EasyExcel.read(filePath).build();){
            List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();
            for (ReadSheet sheet : sheets) {
                result.add(sheet.getSheetName());
            }
        }
        return result;
    }

    public static List<String> readExcelSheets(InputStream inputStream) {
        List<String> result = new ArrayList<>();

        try (ExcelReader excelReader = EasyExcel.read(inputStream).build())
        {
            List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();
            for (ReadSheet sheet : sheets) {
                result.add(sheet.getSheetName());
            }
        }
        return result;
    }

    /**
     * No headRowNumber is set here, so EasyExcel's default head handling applies. HeadDataListener
     * collects the header cells and stops the read right after them.
     */
    public static List<String> readExcelColumn(String filePath){
        String completePath = filePath;
        String sheetName = "";

        File file = new File(completePath);
        if (isExcel(file.getParent())) {
            sheetName = FileUtil.getFileNameWithoutExtension(completePath);
            completePath = file.getParent();
        }

        HeadDataListener headDataListener = new HeadDataListener();
        if (sheetName.length() > 0)
            EasyExcel.read(completePath, headDataListener).sheet().sheetName(sheetName).doReadSync();
        else
            EasyExcel.read(completePath, headDataListener).sheet().sheetNo(0).doReadSync();

        // Empty when the sheet has no header row, because invokeHead then never runs.
        return headDataListener.headList;
    }

    public static List<String> readExcelColumn(InputStream inputStream, String sheetName){
        HeadDataListener headDataListener = new HeadDataListener();
        if (sheetName != null && sheetName.length() > 0)
            EasyExcel.read(inputStream, headDataListener).sheet().sheetName(sheetName).doReadSync();
        else
            EasyExcel.read(inputStream, headDataListener).sheet().sheetNo(0).doReadSync();

        return headDataListener.headList;
    }

    /**
     * Suffix check that ignores case; Locale.ROOT keeps the upper-casing independent of the
     * default locale. CSV counts as a spreadsheet here, and fileName must not be null.
     */
    public static Boolean isExcel(String fileName) {
        fileName = fileName.toUpperCase(Locale.ROOT);
        if (fileName.endsWith(".XLS"))
            return true;
        else if (fileName.endsWith(".XLSX"))
            return true;
        else if (fileName.endsWith(".CSV"))
            return true;
        return false;
    }

    public static void writeExcel(List<List<Object>> datas, OutputStream outputStream) {
        // Writes all rows to one sheet named Sheet1 with no head class; each inner list is one
        // row.
        EasyExcel.write(outputStream).sheet("Sheet1").doWrite(datas);
    }

    public static void writeExcel(List<List<Object>> datas, String filePath) {
        String completePath = filePath;
        String sheetName = "";

        File file = new File(completePath);
        // Same path convention as the reads. Otherwise the whole path is the workbook and the
        // sheet is named Sheet1.
        if (isExcel(file.getParent())) {
            sheetName = FileUtil.getFileNameWithoutExtension(completePath);
            completePath = file.getParent();
        } else
            sheetName = "Sheet1";
        EasyExcel.write(completePath).sheet(sheetName).doWrite(datas);
    }

    /**
     * Appends rows to an existing workbook by writing it as a template, plus the new data, into a
     * temporary file and moving that file over it. A missing workbook is simply created.
     */
    public static void writeAppendExcel(List<List<Object>> datas, String filePath) {
        String completePath = filePath;
        String sheetName = "";

        File file = new File(completePath);
        if (isExcel(file.getParent())) {
            sheetName = FileUtil.getFileNameWithoutExtension(completePath);
            completePath = file.getParent();

            // Points file at the workbook itself, so the exists check below tests the workbook
            // rather than the sheet pseudo-path.
            file = file.getParentFile();
        } else
            sheetName = "Sheet1";

        if(file.exists()){
            // Random name in the system temp directory, keeping the workbook's extension on the
            // temporary name.
            File tempFile = Paths.get(System.getProperty("java.io.tmpdir"),
                    UUID.randomUUID().toString() + FileUtil.getExtension(completePath)).toFile();

            //以原文件为模板写入临时文件，再用临时文件替换原文件
            EasyExcel.write(tempFile).needHead(false).withTemplate(file)
                    .sheet(sheetName).doWrite(datas);
            // Swaps only when the temporary file was produced. A failed move surfaces as
            // UncheckedIOException.
            if(tempFile.exists()){
                // Files.move replaces the existing workbook and also works across filesystems.
                try {
                    Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }else {
            EasyExcel.write(completePath).sheet(sheetName).doWrite(datas);
        }
    }

    /**
     * invokeHead records each header cell's string value in map order, then throws
     * ExcelAnalysisStopException to end the read. invoke and doAfterAllAnalysed do nothing, since
     * no data rows are needed.
     */
    static class HeadDataListener extends AnalysisEventListener<Map<Integer, String>> {
        /**
         * Filled by invokeHead and read directly by readExcelColumn. Each call makes a fresh
         * listener, so lists never mix.
         */
        protected List<String> headList = new ArrayList<>();

        @Override
        public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
            for (ReadCellData cellData : headMap.values()) {
                headList.add(cellData.getStringValue());
            }
            throw new ExcelAnalysisStopException();
        }

        @Override
        public void invoke(Map<Integer, String> data, AnalysisContext context) {
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
        }
    }
}
