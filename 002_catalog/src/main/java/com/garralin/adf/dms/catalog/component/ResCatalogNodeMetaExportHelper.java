/*
 * Writes an Excel sheet with one row per resource catalog node: its name, optional metadata fields
 * from a template, data size and record count. Headers are built first. When the template has
 * group fields, the header has two rows, with group names above child field names, and EasyExcel
 * merges equal adjacent header cells. Each row is filled in the same column order, matching
 * metadata values to header text. Statistics are taken from stored values or computed on demand.
 */
package com.garralin.adf.dms.catalog.component;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.garralin.adf.dms.catalog.dto.res.export.ResCatalogMetaListExportDTO;
import com.garralin.adf.dms.catalog.entity.ResCatalogNode;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.config.dto.meta.MetaDataDTO;
import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldType;
import com.garralin.adf.dms.config.service.MetaDataService;
import com.garralin.adf.dms.config.service.MetaTemplateService;
import com.garralin.adf.dms.datasource.entity.DsStatistic;
import com.garralin.adf.dms.datasource.service.DataSourceStatisticService;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ResCatalogNodeMetaExportHelper {
    private static final Logger log = LoggerFactory.getLogger(ResCatalogNodeMetaExportHelper.class);
    @Resource
    private MetaTemplateService metaTemplateService;
    @Resource
    private MetaDataService metaDataService;
    @Resource
    private DataSourceStatisticService dataSourceStatisticService;

    public void export(ResCatalogMetaListExportDTO exportDTO, List<ResCatalogNode> resCatalogNodes, OutputStream outputStream){
        List<String> firstGroupHeader = new ArrayList<>();
        List<String> metaHeader = new ArrayList<>();
        // The leading blank keeps firstGroupHeader aligned one-to-one with metaHeader; the two
        // blanks added later do the same for the size and count columns.
        firstGroupHeader.add("");
        metaHeader.add("资源名称");
        boolean hasGroup=false;
        if(exportDTO.getMetaTemplateId()!=null){
            List<MetaTemplateFieldDTO> metaFields = metaTemplateService.getMetaMetaTemplateFieldTree(exportDTO.getMetaTemplateId());
            //第一行元数据分组
            for(MetaTemplateFieldDTO metaField:metaFields){
                // A group with no children adds no column. Each child adds a column whose top cell
                // repeats the group name, so merging spans them. For example, group "Basic" with
                // "Owner" and "Date" gives "Basic","Basic" over "Owner","Date".
                if(MetaTemplateFieldType.Group.getValue()==metaField.getFieldType()){
                    hasGroup = true;
                    if(metaField.getChildren()!=null && metaField.getChildren().size()>0){
                        //这里单独处理了分组类型的元数据要跨行显示的格式
                        for(int i=0;i<metaField.getChildren().size();i++){
                            firstGroupHeader.add(metaField.getName());
                            metaHeader.add(metaField.getChildren().get(i).getName());
                        }
                    }
                }else{
                    firstGroupHeader.add("");
                    metaHeader.add(metaField.getName());
                }
            }
        }
        // The unit shown here is the same value the size conversion below checks for "GB" or "MB".
        metaHeader.add(String.format("%s（%s）",exportDTO.getDataSizeName(),exportDTO.getDataSizeUnit()));
        metaHeader.add(String.format("%s（%s）",exportDTO.getDataCountName(),exportDTO.getDataCountUnit()));
        firstGroupHeader.add("");
        firstGroupHeader.add("");

        List<List<String>> head = new ArrayList<>();
        // Without any group field, a single header row is enough.
        if(hasGroup){
            for(int i=0;i<firstGroupHeader.size();i++) {
                head.add(Arrays.asList(firstGroupHeader.get(i),metaHeader.get(i)));
            }
        }else{
            for (String s : metaHeader) {
                head.add(Arrays.asList(s));
            }
        }


        List<List<Object>> dataList = new ArrayList<>();

        for(ResCatalogNode resCatalogNode:resCatalogNodes){
            // The row layout mirrors metaHeader: name, then metadata columns, then size, then
            // count.
            List<Object> data = new ArrayList<>(metaHeader.size());
            dataList.add(data);
            data.add(resCatalogNode.getNodeName());
            if(exportDTO.getMetaTemplateId()!=null) {
                MetaDataDTO metaDataDTO = metaDataService.getMetaDataDetail(0, resCatalogNode.getId(), true);
                // Covers only the metadata columns, skipping the name and the last two. A field is
                // matched by header text ignoring case, so grouped fields match by child name, and
                // duplicate names all get the first match. A missing detail or value adds null to
                // keep the columns aligned.
                for (int i = 1; i < metaHeader.size() - 2; i++) {
                    if (metaDataDTO != null && metaDataDTO.getValues() != null) {
                        String metaFieldName = metaHeader.get(i);
                        MetaDataValueDTO metaDataValueDTO = ListUtil.find(metaDataDTO.getValues(), m -> m.getFieldName().equalsIgnoreCase(metaFieldName));
                        if (metaDataValueDTO != null) {
                            data.add(metaDataValueDTO.getValue());
                        } else {
                            data.add(null);
                        }
                    } else {
                        data.add(null);
                    }
                }
            }
            //数据量、数据大小（数据统计）
            DsStatistic dbStatistic = dataSourceStatisticService.getDataStatistic(resCatalogNode.getDatasetId());
            // Recomputes when nothing is stored or a recount is requested. A failure is logged,
            // and whatever was read before stays in use, which may be null.
            if(dbStatistic == null || Boolean.TRUE.equals(exportDTO.getReStatistics())){
                try {
                    dbStatistic = dataSourceStatisticService.datasetStatistic(resCatalogNode.getDatasetId());
                } catch (Exception e){
                    log.error(resCatalogNode.getDatasetId() + "统计失败", e);
                }
            }
            if(dbStatistic != null){
                if ("GB".equalsIgnoreCase(exportDTO.getDataSizeUnit())) {
                    // Treats the size as bytes divided by 1024³, rounded half-up to three
                    // decimals; 1610612736 gives 1.5. Other units write the raw size.
                    float gbValue = BigDecimal.valueOf(dbStatistic.getDataSize() / Math.pow(1024, 3)).setScale(3, RoundingMode.HALF_UP).floatValue();
                    data.add(gbValue);
                } else if ("MB".equalsIgnoreCase(exportDTO.getDataSizeUnit())) {
                    float mbValue = BigDecimal.valueOf(dbStatistic.getDataSize() / Math.pow(1024, 2)).setScale(3, RoundingMode.HALF_UP).floatValue();
                    data.add(mbValue);
                } else {
                    data.add(dbStatistic.getDataSize());
                }
                data.add(dbStatistic.getDataCount());
            }else{
                // Two nulls keep the row as long as the header.
                data.add(null);
                data.add(null);
            }

        }
        // automaticMergeHead produces the group spans. The width strategy sizes columns to their
        // longest content, and everything goes to one sheet named "资源清单".
        ExcelWriterBuilder writerBuilder = EasyExcel.write(outputStream).head(head).automaticMergeHead(true);
        writerBuilder.registerWriteHandler(new LongestMatchColumnWidthStyleStrategy()).sheet("资源清单").doWrite(dataList);
    }
}
