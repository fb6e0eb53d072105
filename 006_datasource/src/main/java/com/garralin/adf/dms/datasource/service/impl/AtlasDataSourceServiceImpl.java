/*
 * Exposes feature classes kept in an HBase-backed Atlas data source: connection tests, dataset
 * listing with keyword and type filters and per-type counts, schema detail, paged attribute
 * queries, table deletion, and copying data between files, relational spatial databases and the
 * HBase store. Each storage call first resolves a DataSourceDTO, either directly or by decoding a
 * dataset id with DatasetUtil and looking its key up in DataSourceManager. The inner
 * AtlasConnectionStr then splits it into a format, a raw URL and a dataset name, which are handed
 * to AtlasGisToolkitApi, AtlasHbaseDataApi or AtlasDataSourceUtil. Paged listing reuses the
 * unpaged listing, and every import or export goes through AtlasDataSourceUtil.inputData.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsDatasetMetaDao;
import com.garralin.adf.dms.datasource.dao.DsDatasetRelationDao;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasDatasetDTO;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasDatasetFormatEnum;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasFeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasSimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.entity.DsDatasetRelation;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.AtlasDataSourceService;
import com.garralin.adf.dms.datasource.util.AtlasDataSourceUtil;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.atlas.gis.toolkit.meta.api.AtlasGisToolkitApi;
import com.garralin.atlas.gis.toolkit.meta.api.AtlasHbaseDataApi;
import com.garralin.atlas.gis.toolkit.meta.bean.hbase.HbaseAdminer;
import com.garralin.atlas.gis.toolkit.meta.bean.hbase.HbaseReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class AtlasDataSourceServiceImpl implements AtlasDataSourceService {
	private static final Logger log = LoggerFactory.getLogger(AtlasDataSourceServiceImpl.class);

	/**
	 * Turns data source keys into full DataSourceDTOs (URL, type, credentials) and lists
	 * registered data sources; almost every method starts here.
	 */
	@Resource
	private DataSourceManager dataSourceManager;
	
	@Resource
	private DsDatasetMetaDao dsDatasetMetaDao;
	
	/**
	 * Used in the shown code only by deleteDataset, to record an audit entry.
	 */
	@Resource
	private SysLogService sysLogService;
	

	/**
	 * Holds source-to-target dataset links; rows are removed when a dataset is deleted and
	 * replaced when a cache table is imported.
	 */
	@Resource
	private DsDatasetRelationDao dsDatasetRelationDao;
	
	/**
	 * Success means the feature class name lookup finished. A bad URL or unreachable store
	 * surfaces as an exception from AtlasConnectionStr or the toolkit call, not as false, so this
	 * method never returns false and callers must catch.
	 */
	@Override
	public boolean testConnect(DataSourceDTO dataSourceDTO) {
		AtlasConnectionStr atlasConnectionStr = new AtlasConnectionStr(dataSourceDTO);
		AtlasGisToolkitApi.getFeatureClassNames(atlasConnectionStr.format.getDesc(),atlasConnectionStr.rawUrl, atlasConnectionStr.dataSetName);
		return true;
	}

	@Override
	public List<DataSourceDTO> listDataSource(List<DataSourceTypeEnum> dataSourceTypes, String keyword) {
		return listDataSource(dataSourceTypes,keyword,null);
	}

	/**
	 * Always restricts the query to the AtlasDataSource store type; type, keyword and category
	 * filters are passed through unchanged, and the two-argument overload passes a null category.
	 */
	@Override
	public List<DataSourceDTO> listDataSource(List<DataSourceTypeEnum> dataSourceTypes, String keyword,String category) {
		List<DataSourceDTO> list = this.dataSourceManager.listDataSource(Arrays.asList(DataStoreTypeEnum.AtlasDataSource),
				dataSourceTypes, keyword,category);
		return list;
	}

	/**
	 * Lists every feature class name, then loads each schema separately to build its DTO. The id
	 * comes from the data source key, the FeatureClass type and the class name, so it can later be
	 * decoded by DatasetUtil.getDatasetNameInfo in deleteDataset and queryGeoDataset.
	 */
	@Override
	public List<AtlasSimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO) {		
		AtlasConnectionStr atlasConnectionStr = new AtlasConnectionStr(dataSourceDTO);
		String[] featureClassNames = AtlasGisToolkitApi.getFeatureClassNames(atlasConnectionStr.format.getDesc(),atlasConnectionStr.rawUrl, atlasConnectionStr.dataSetName);
		
		List<AtlasSimpleDatasetDTO> datasetDTOS = new ArrayList<>();
		for (String featureClassName : featureClassNames) {
			try {
				SimpleFeatureType simpleFeatureType = AtlasGisToolkitApi.getSimpleFeatureType(atlasConnectionStr.format.getDesc(),atlasConnectionStr.rawUrl, atlasConnectionStr.dataSetName, featureClassName);				 
				AtlasFeatureClassDTO featureClassDTO = AtlasDataSourceUtil.convertAtlasFeatureClass(featureClassName, simpleFeatureType);
				String datasetId = DatasetUtil.getDatasetId(dataSourceDTO.getKey(),DatasetTypeEnum.FeatureClass,featureClassName);
				featureClassDTO.setId(datasetId);
				featureClassDTO.setDsKey(dataSourceDTO.getKey());
				featureClassDTO.setFormat(atlasConnectionStr.format.getValue());
				
				AtlasSimpleDatasetDTO simpleDataset = convertSimpleDataset(featureClassDTO);			
				datasetDTOS.add(simpleDataset);
			} catch (Exception e) {
				log.error(dataSourceDTO.getUrl() + "/" + featureClassName + "读取失败",e);
			}
		}
		
		// Sorted by name so paging in the overload below is stable between calls.
		datasetDTOS.sort(Comparator.comparing(SimpleDatasetDTO::getName));
		return datasetDTOS;
	}

	/**
	 * Filtering and paging happen in memory. The full list is rebuilt from the store on every
	 * call, then DatasetPageList receives the filtered list with pageIndex and rows.
	 */
	@Override
	public DatasetPageList<AtlasSimpleDatasetDTO> listDatasets(String dsKey, List<DatasetTypeEnum> datasetTypes,
			String keyword, Integer pageIndex, Integer rows) {
		DataSourceDTO dataSourceDTO = this.dataSourceManager.getDataSourceDetail(dsKey);
		List<AtlasSimpleDatasetDTO> allDatasetDTOS = listDatasets(dataSourceDTO);
		List<AtlasSimpleDatasetDTO> datasetDTOS = new ArrayList<>();
		// Fast path: with no keyword and no type list, the unfiltered list is used as is.
		if (StringUtil.isEmptyOrWhiteSpace(keyword) && datasetTypes == null) {
			datasetDTOS = allDatasetDTOS;
		}
		else {
			for (AtlasSimpleDatasetDTO simpleDatasetDTO : allDatasetDTOS) {
				// The type filter is checked only against top-level datasets, not their subsets.
				if (datasetTypes != null && !datasetTypes.contains(DatasetTypeEnum.getByValue(simpleDatasetDTO.getType()))) {
					continue;
				}
				// Case-insensitive substring match; keyword "Road" keeps a dataset named
				// "main_roads".
				if (StringUtil.isEmptyOrWhiteSpace(keyword) || simpleDatasetDTO.getName().toLowerCase().contains(keyword.toLowerCase())) {
					datasetDTOS.add(simpleDatasetDTO);
				}
				else {
					// A parent whose own name misses is still kept if any subset name matches. Its
					// subset list is then replaced by only the matching subsets, which mutates the
					// DTO built by listDatasets above.
					if (simpleDatasetDTO.getSubsets() != null && simpleDatasetDTO.getSubsets().size() > 0) {
						List<SimpleDatasetDTO> subDatasetDTOs = new ArrayList<>();
						for (SimpleDatasetDTO subset : simpleDatasetDTO.getSubsets()) {
							if (subset.getName().toLowerCase().contains(keyword.toLowerCase())) {
								subDatasetDTOs.add(subset);
							}
						}
						if (subDatasetDTOs.size() > 0){
							simpleDatasetDTO.setSubsets(subDatasetDTOs);
							datasetDTOS.add(simpleDatasetDTO);
						}
					}
				}
			}
		}
		
		DatasetPageList<AtlasSimpleDatasetDTO> datasetPageList = new DatasetPageList<>(datasetDTOS,pageIndex,rows);
		// FeatureClass is seeded with 0 so that key is present even when nothing matches.
		Map<Integer,Integer> typeCount = new HashMap<>();
		typeCount.put(GeoDatasetType.FeatureClass.getValue(), 0);
	
		// The map is attached before it is filled; this works because the page list keeps the same
		// map reference that the loop below updates.
		datasetPageList.setTypeCounts(typeCount);
		
		// Counts cover the whole filtered list, not just the requested page, and subsets are
		// counted by their own type. For example, two matching feature classes without subsets
		// give {FeatureClass: 2}.
		for (SimpleDatasetDTO datasetDTO : datasetDTOS) {
			typeCount.put(datasetDTO.getType(), typeCount.get(datasetDTO.getType()) == null ? 1 : typeCount.get(datasetDTO.getType()) + 1);
			if (datasetDTO.getSubsets() != null) {
				for (SimpleDatasetDTO subset : datasetDTO.getSubsets()) {
					typeCount.put(subset.getType(), typeCount.get(subset.getType()) == null ? 1 : typeCount.get(subset.getType()) + 1);
				}
			}
		}
		
		return datasetPageList;
	}

	/**
	 * Assert.notNull throws IllegalArgumentException when the schema cannot be opened. The id and
	 * full name use the type name reported by the schema rather than the datasetName argument.
	 */
	@Override
	public AtlasDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String datasetName) {
		AtlasConnectionStr atlasConnectionStr = new AtlasConnectionStr(dataSourceDTO);
		SimpleFeatureType simpleFeatureType = AtlasGisToolkitApi.getSimpleFeatureType(atlasConnectionStr.format.getDesc(),atlasConnectionStr.rawUrl, atlasConnectionStr.dataSetName, datasetName);
		Assert.notNull(simpleFeatureType, datasetName + "数据集打开失败！");
		
		String featureClassName = simpleFeatureType.getTypeName();
		String datasetId = DatasetUtil.getDatasetId(dataSourceDTO.getKey(),DatasetTypeEnum.FeatureClass,featureClassName);
		
		AtlasFeatureClassDTO featureClassDTO = AtlasDataSourceUtil.convertAtlasFeatureClass(featureClassName, simpleFeatureType);
		featureClassDTO.setDataSource(dataSourceDTO);
		featureClassDTO.setId(datasetId);
		featureClassDTO.setDsKey(dataSourceDTO.getKey());
		featureClassDTO.setFormat(atlasConnectionStr.format.getValue());
		// Builds a path-like resource id from the data source name, the FeatureClass description
		// and the full name.
		featureClassDTO.setResourceId(String.format("Atlas://数据资源/%s/%s/%s", dataSourceDTO.getName(), GeoDatasetType.FeatureClass.getDesc(), featureClassDTO.getFullName()));
		
		return featureClassDTO;		
	}



	/**
	 * The id is decoded into data source key, type and name. The HBase table with that name is
	 * dropped before relation rows are removed, so if the drop throws, the relations and the log
	 * entry are left untouched.
	 */
	@Override
	public void deleteDataset(String id) {
		DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
		DataSourceDTO dataSourceDTO = this.dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());
		AtlasConnectionStr atlasConnectionStr = new AtlasConnectionStr(dataSourceDTO);
		HbaseAdminer hbaseAdminer = AtlasHbaseDataApi.getHbaseAdminer(atlasConnectionStr.rawUrl, atlasConnectionStr.dataSetName);
		hbaseAdminer.deleteTable(datasetNameInfo.getName());

		this.dsDatasetRelationDao.deleteByDatasetId(id);
		// The type is taken from the decoded id to label the log message.
		GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
		//记录日志
		this.sysLogService.addLog(101, String.format("删除%s：%s > %s", datasetType.getDesc(),dataSourceDTO.getName(), datasetNameInfo.getName()));
	}

	/**
	 * Normalises the filter in place, so the caller's object is changed. A missing or negative
	 * pageIndex becomes 0, and missing or negative rows become 10. Rows of 0 stay 0, and rows of
	 * 80000 are cut to 50000 with a warning.
	 */
	@Override
	public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO filterDTO) {
			if (filterDTO.getPageIndex() == null || filterDTO.getPageIndex() < 0) {
				filterDTO.setPageIndex(0);
			}
			if (filterDTO.getRows() == null || filterDTO.getRows() < 0) {
				filterDTO.setRows(10);
			}
			if (filterDTO.getRows() > 50000) {
				log.warn("查询结果条件设置不能超过50000条");
				filterDTO.setRows(50000);
			}
			if (filterDTO.getReturnCount() == null) {
				filterDTO.setReturnCount(false);
			}
			if (filterDTO.getReturnGeometry() == null) {
				filterDTO.setReturnGeometry(false);
			}
			
			DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
			DataSourceDTO dataSourceDTO = this.dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());
			
			AtlasConnectionStr atlasConnectionStr = new AtlasConnectionStr(dataSourceDTO);
			SimpleFeatureType simpleFeatureType = AtlasGisToolkitApi.getSimpleFeatureType(atlasConnectionStr.format.getDesc(),atlasConnectionStr.rawUrl, atlasConnectionStr.dataSetName, datasetNameInfo.getName());
			Assert.notNull(simpleFeatureType, datasetNameInfo.getName() + "数据集打开失败！");
			AtlasFeatureClassDTO atlasFeatureClassDTO = AtlasDataSourceUtil.convertAtlasFeatureClass(datasetNameInfo.getName(), simpleFeatureType);
	
			//如果查询字段为空，表示查询所在字段，并过滤shape字段
			List<FieldDTO> selectFields ;
			// An empty field list or "*" selects all fields. The list is copied so that removing
			// the shape field below does not alter the schema DTO.
			if (StringUtil.isEmptyOrWhiteSpace(filterDTO.getFields()) || "*".equals(filterDTO.getFields())) {
				selectFields = new ArrayList<>(atlasFeatureClassDTO.getFields()); 
			}
			else {
				// Comma-separated names are matched case-insensitively against the schema, and
				// names with no match are dropped without error.
				List<String> strFields = StringUtil.split(filterDTO.getFields(), ",", String::toString);
				selectFields = new ArrayList<>();
				for (String strFld : strFields) {
					FieldDTO fld = ListUtil.find(atlasFeatureClassDTO.getFields(), f -> f.getName().equalsIgnoreCase(strFld));
					if (fld != null) {
						selectFields.add(fld);
					}
				}			
			}
			
			// The geometry column named by the schema is always removed from the returned fields,
			// even when it was requested explicitly.
			FieldDTO shapeFld = ListUtil.find(selectFields, f -> f.getName().equalsIgnoreCase(atlasFeatureClassDTO.getShapeField()));
			if (shapeFld != null) {
				selectFields.remove(shapeFld);
			}
			
			DataQueryResult queryResult = new DataQueryResult();
			queryResult.setName(atlasFeatureClassDTO.getName());
			queryResult.setAliasName(atlasFeatureClassDTO.getAliasName());
			queryResult.setData(new ArrayList<>());
			// Field metadata is built after the shape removal, so it lines up with the attribute
			// maps produced below.
			queryResult.setFields(ListUtil.convertAll(selectFields, f->new ReturnField(f.getName(), f.getAliasName(), f.getFieldType())));
			
			// The total is computed only on request and counts the whole feature type, independent
			// of the page.
			if (filterDTO.getReturnCount()) {
				queryResult.setTotal(AtlasGisToolkitApi.getCount(simpleFeatureType));
			}
			
			String featureClassName = simpleFeatureType.getTypeName();
			List<SimpleFeature> simpleFeatureList = new ArrayList<>();
			// try-with-resources closes the reader even when reading fails.
			try (HbaseReader hbaseReader = AtlasHbaseDataApi.getHbaseReader(atlasConnectionStr.rawUrl, atlasConnectionStr.dataSetName,featureClassName)) {
				long startTime = System.currentTimeMillis();
				// pageIndex here is zero-based (it defaults to 0), so 1 is added before it is
				// passed; pageIndex 0 is sent as 1.
				hbaseReader.getSimpleFeatures(filterDTO.getPageIndex() + 1,filterDTO.getRows(),simpleFeatureList);
				for (SimpleFeature feature : simpleFeatureList) {
					FeatureResult featureResult = new FeatureResult();
					// The feature ID serves as both object id and display name.
					featureResult.setObjectId(feature.getID());
					featureResult.setName(feature.getID());
					if (filterDTO.getReturnGeometry()) {
					}
					
					Map<String,Object> attMap = new HashMap<>();
					for (FieldDTO fld : selectFields) {
						// Shape-typed fields are skipped as a second guard, in case the geometry
						// column's name differs from the schema's shape field name.
						if (fld.getFieldType() == FieldType.Shape.getValue()) {
							continue;
						}
						attMap.put(fld.getName(),feature.getAttribute(fld.getName()));
					}
										
					featureResult.setAttributes(attMap);
					queryResult.getData().add(featureResult);
				}
				long endTime = System.currentTimeMillis();
				System.out.println("耗时:" + (endTime - startTime));
			} catch (IOException e) {
                // Read failures are wrapped with the dataset name so callers see which dataset
                // failed.
                throw new RuntimeException(datasetNameInfo.getName() + "查询失败：" + e.getMessage(), e);
            }
			return queryResult;	
	}

	@Override
	public void uploadFileData(String dsKey, String srcFile, String targetName, Boolean overwrite) {
		//1、获取源文件信息
		srcFile = UploadPathConfig.getFullPath(srcFile).toAbsolutePath().toString();
		AtlasConnectionStr srcConnectionStr = new AtlasConnectionStr(srcFile);
		String inputFeatureClassUrl = srcConnectionStr.rawUrl + File.separator + FileUtil.getFileNameWithoutExtension(srcFile);
		
		//2、获取目标信息
		DataSourceDTO atlasDataSource = this.dataSourceManager.getDataSourceDetail(dsKey);
		
		AtlasConnectionStr targetConnectionStr = new AtlasConnectionStr(atlasDataSource);
		String outputFeatureClassUrl = String.format("%s/%s/%s", targetConnectionStr.rawUrl, targetConnectionStr.dataSetName, targetName);
		
		//3、导入
		AtlasDataSourceUtil.inputData(inputFeatureClassUrl,srcConnectionStr.format.getDesc(),outputFeatureClassUrl,targetConnectionStr.format.getDesc(), overwrite);
	}
	
	/**
	 * Mirror of uploadFileData with source and target swapped. The target file path is used as
	 * given, without UploadPathConfig resolution, and overwrite is always true.
	 */
	@Override
	public void downloadFileData(String dsKey, String datasetName, String targetFile) {
		//1、获取源数据信息
		DataSourceDTO atlasDataSource = this.dataSourceManager.getDataSourceDetail(dsKey);
		AtlasConnectionStr srcConnectionStr = new AtlasConnectionStr(atlasDataSource);
		String srcFeatureClassUrl = String.format("%s/%s/%s", srcConnectionStr.rawUrl, srcConnectionStr.dataSetName, datasetName);
	
		//2、获取目标数据信息
		AtlasConnectionStr tarConnectionStr = new AtlasConnectionStr(targetFile);
		String tarFeatureClassUrl = tarConnectionStr.rawUrl + File.separator + FileUtil.getFileNameWithoutExtension(targetFile);
		
		//3、导出
		AtlasDataSourceUtil.inputData(srcFeatureClassUrl,srcConnectionStr.format.getDesc(),tarFeatureClassUrl,tarConnectionStr.format.getDesc(), true);
	}

	/**
	 * Copies one table from a relational spatial database into the HBase store, then records the
	 * HBase table as an analysis cache of the source dataset.
	 */
	@Override
	public void uploadGeoDatabaseData(String geoDatasetId, String atlasKey, String atlasDatasetName) {
		DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(geoDatasetId);
		String geoDatasetName = datasetNameInfo.getName();
		DataSourceDTO geoDatabase = this.dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());
		
		// The input format is fixed as "jdbc"; only the URL scheme below varies by database type.
		String inputDataFormat = "jdbc";
		String inputFeatureClassUrl;
		
		DataSourceTypeEnum srcType = DataSourceTypeEnum.getByValue(geoDatabase.getDataSourceType());
		// PostgreSQL-compatible types share the postgresql scheme. Types not listed throw here,
		// before the target data source is even looked up.
		switch (srcType) {
		case PostgreSql:
		case KingBase:
		case Highgo:
		case GaussDB:
			inputFeatureClassUrl = String.format("postgresql://%s/%s@%s/%s",geoDatabase.getUserName(),geoDatabase.getPassword(),geoDatabase.getUrl(),geoDatasetName);
			break;
		case HighgoSecurity:
			inputFeatureClassUrl = String.format("highgo://%s/%s@%s/%s",geoDatabase.getUserName(),geoDatabase.getPassword(),geoDatabase.getUrl(),geoDatasetName);
			break;
		case OracleSpatial:
			inputFeatureClassUrl = String.format("oracle://%s:%s@%s/%s",geoDatabase.getUserName(),geoDatabase.getPassword(),geoDatabase.getUrl(),geoDatasetName);
			break;
		default:
			throw new RuntimeException("不支持的数据源来类型：" + srcType);
		}
		
		DataSourceDTO atlasDataSource = this.dataSourceManager.getDataSourceDetail(atlasKey);
		
		// The target name is lowercased before both the output URL and the relation id are built,
		// so the two agree.
		atlasDatasetName = atlasDatasetName.toLowerCase();
		// Checked here so the error names the target's type; AtlasConnectionStr would also reject
		// it.
		if (atlasDataSource.getDataSourceType() != DataSourceTypeEnum.HBase.getValue()) {
			throw new RuntimeException("不支持的目标数据源来类型：" + atlasDataSource.getDataSourceType());
		}
		AtlasConnectionStr targetConnectionStr = new AtlasConnectionStr(atlasDataSource);
		String outputFeatureClassUrl = String.format("%s/%s/%s", targetConnectionStr.rawUrl, targetConnectionStr.dataSetName, atlasDatasetName);
		String outputDataFormat = targetConnectionStr.format.getDesc();
		AtlasDataSourceUtil.inputData(inputFeatureClassUrl,inputDataFormat,outputFeatureClassUrl,outputDataFormat,true);
		
		//添加缓存表关联数据
		String atlasDatasetId = DatasetUtil.getDatasetId(atlasKey, DatasetTypeEnum.FeatureClass, atlasDatasetName);
		// Existing links to this target are deleted before the insert, so re-importing into the
		// same table leaves exactly one cache relation, pointing at the latest source.
		this.dsDatasetRelationDao.deleteByTargetDatasetId(atlasDatasetId);
		DsDatasetRelation relation = new DsDatasetRelation();
		relation.setSourceId(geoDatasetId);
		relation.setRelation("AnalysisCache");
		relation.setTargetId(atlasDatasetId);	
		dsDatasetRelationDao.insert(relation);
	}


	/**
	 * Spring BeanUtils copies the properties the two classes share by name; anything only on the
	 * detailed DTO is not carried over.
	 */
	private AtlasSimpleDatasetDTO convertSimpleDataset(AtlasDatasetDTO dataset) {
		AtlasSimpleDatasetDTO simpleDatasetDTO = new AtlasSimpleDatasetDTO();
		BeanUtils.copyProperties(dataset, simpleDatasetDTO);
		return simpleDatasetDTO;		
	}
	
	
	/**
	 * Parsed form of a connection: the toolkit format, the base URL and the dataset or layer name
	 * that the toolkit calls take separately.
	 */
	class AtlasConnectionStr{
		public AtlasDatasetFormatEnum format;
		public String rawUrl;
		public String dataSetName;
		
		public AtlasConnectionStr(DataSourceDTO dataSourceDTO) {
			if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.HBase.getValue()) {
				String hbasePath = "hbase://";
				int index = dataSourceDTO.getUrl().lastIndexOf("/");
				// An index of -1 (no slash) or 0 (slash only at the start, as in "/gis") leaves no
				// host part, so both are rejected.
				if (index <= 0) {
					throw new RuntimeException(dataSourceDTO.getUrl() + " 连接地址不正确");
				}
				this.rawUrl = hbasePath +  dataSourceDTO.getUrl().substring(0,index);
				this.dataSetName = dataSourceDTO.getUrl().substring(index + 1);	
				this.format = AtlasDatasetFormatEnum.GwVector;
			} else {
				throw new RuntimeException("不支持的数据源类型：" + dataSourceDTO.getDataSourceType());
			}

		}
		
		/**
		 * The format is chosen by the file's extension, which is compared including its leading
		 * dot. ".shp" and ".geojson" take the directory as rawUrl and the base name as dataset
		 * name.
		 */
		public AtlasConnectionStr(String dataFilePath) {
			this.format = AtlasDatasetFormatEnum.Unknown;
			
			String ext = FileUtil.getExtension(FileUtil.getFileName(dataFilePath));
			if (ext.equalsIgnoreCase(".shp")) {
				this.format = AtlasDatasetFormatEnum.Shapefile;	
				this.rawUrl =  FileUtil.getDirectoryName(dataFilePath);
				this.dataSetName = FileUtil.getFileNameWithoutExtension(dataFilePath);		       
			}
			else if (ext.equalsIgnoreCase(".geojson")) {
				this.format = AtlasDatasetFormatEnum.Geojson;	
				this.rawUrl =  FileUtil.getDirectoryName(dataFilePath);
				this.dataSetName = FileUtil.getFileNameWithoutExtension(dataFilePath);		
			}
			else if (ext.isEmpty()) {								
				String parent = FileUtil.getDirectoryName(dataFilePath);
				String pExt = FileUtil.getExtension(parent);
				if (pExt.equalsIgnoreCase(".gdb")) {
					this.format = AtlasDatasetFormatEnum.Filegdb;	
					this.rawUrl = parent;
					this.dataSetName = FileUtil.getFileName(dataFilePath);						
				}
				else if (pExt.equalsIgnoreCase(".gpkg")) {
					this.format = AtlasDatasetFormatEnum.Jdbc;	
					this.rawUrl = "geopkg://" + parent;	
					this.dataSetName = FileUtil.getFileName(dataFilePath);						
				}
			}
			
			// Any other path keeps the Unknown format and is rejected here, so a constructed
			// instance never has the Unknown format.
			if (this.format == AtlasDatasetFormatEnum.Unknown) {
				throw new RuntimeException("不支持的文件类型：" + dataFilePath);
			}				
		}

	}

}
