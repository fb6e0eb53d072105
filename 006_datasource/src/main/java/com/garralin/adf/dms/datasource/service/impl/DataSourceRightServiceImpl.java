/*
 * Stores per-role access rights at three levels (data source, dataset and field) and applies the
 * signed-in user's combined rights to data source lists, dataset trees, dataset details and query
 * results. The three save methods each replace one role's rows within a single scope: they delete
 * the old rows and then insert the new ones inside one transaction, and they run only when the
 * data source right switch is on. Each public filter first checks that switch, then reads the user
 * from the current request. Admins get full rights, and everyone else has the rows of all their
 * roles merged into three nested maps keyed by trimmed keys. The private predicates read those
 * maps. A data-source-level writable flag acts as a manage right that grants every dataset and
 * field, and a field with no matching row is visible by default.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.component.LoginUserHelper;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsRightDao;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.right.DsDataSourceRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsDatasetRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsFieldRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsRightDTO;
import com.garralin.adf.dms.datasource.dto.right.OperationRightDTO;
import com.garralin.adf.dms.datasource.entity.DsRight;
import com.garralin.adf.dms.datasource.service.DataSourceRightService;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IGeoDataset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 数据源权限服务实现
 */
@Service
public class DataSourceRightServiceImpl implements DataSourceRightService {

    /**
     * 库级权限
     */
    private static final int RIGHT_TYPE_DATA_SOURCE = 1;
    /**
     * 数据集权限
     */
    private static final int RIGHT_TYPE_DATASET = 2;
    /**
     * 字段权限
     */
    private static final int RIGHT_TYPE_FIELD = 3;

    /**
     * Reads and writes DsRight rows; the select methods take a role filter plus a dsKey that may
     * be null.
     */
    @Resource
    private DsRightDao dsRightDao;

    /**
     * Supplies the data source right switch; when this is null, the switch counts as off.
     */
    @Resource
    private UserRightProperties userRightProperties;

    /**
     * Resolves the user from the request and answers the admin check; when this is null, there is
     * no user and no admin.
     */
    @Resource
    private LoginUserHelper loginUserHelper;

    /**
     * Passes a null dsKey to the DAO and keeps only type 1 rows; null rows are skipped. Unlike the
     * save methods, this does not check the switch.
     */
    @Override
    public List<DsRightDTO> listDataSourceRights(String roleId) {
        Assert.hasText(roleId, "请设置roleId");
        List<DsRightDTO> results = new ArrayList<>();
        for (DsRight entity : emptyIfNull(dsRightDao.selectByRoleId(roleId, null))) {
            if (entity != null && Objects.equals(entity.getType(), RIGHT_TYPE_DATA_SOURCE)) {
                results.add(toDTO(entity));
            }
        }
        return results;
    }

    /**
     * The DAO returns the role's rows of every type under dsKey, so type 2 is picked out here.
     */
    @Override
    public List<DsRightDTO> listDatasetRights(String roleId, String dsKey) {
        Assert.hasText(roleId, "请设置roleId");
        Assert.hasText(dsKey, "请设置dsKey");
        List<DsRightDTO> results = new ArrayList<>();
        for (DsRight entity : emptyIfNull(dsRightDao.selectByRoleId(roleId, dsKey))) {
            if (entity != null && Objects.equals(entity.getType(), RIGHT_TYPE_DATASET)) {
                results.add(toDTO(entity));
            }
        }
        return results;
    }

    /**
     * Dataset IDs are compared after trimming, so a stored " a " matches a request for "a".
     */
    @Override
    public List<DsRightDTO> listFieldRights(String roleId, String dsKey, String datasetId) {
        Assert.hasText(roleId, "请设置roleId");
        Assert.hasText(dsKey, "请设置dsKey");
        Assert.hasText(datasetId, "请设置datasetId");
        List<DsRightDTO> results = new ArrayList<>();
        for (DsRight entity : emptyIfNull(dsRightDao.selectByRoleId(roleId, dsKey))) {
            if (entity != null && Objects.equals(entity.getType(), RIGHT_TYPE_FIELD)
                    && Objects.equals(normalize(entity.getDatasetId()), normalize(datasetId))) {
                results.add(toDTO(entity));
            }
        }
        return results;
    }

    /**
     * Deletes all of the role's type 1 rows and then inserts the given list, so an empty or null
     * list clears them. An Assert failure partway through throws, and the transaction rolls back
     * the delete.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveDataSourceRights(DsDataSourceRightSaveDTO saveDTO) {
        checkDataSourceRightEnabled();
        Assert.notNull(saveDTO, "请设置保存参数");
        Assert.hasText(saveDTO.getRoleId(), "请设置roleId");
        dsRightDao.deleteByRoleIdAndType(saveDTO.getRoleId(), RIGHT_TYPE_DATA_SOURCE);

        List<DsRight> entities = new ArrayList<>();
        for (DsRightDTO rightDTO : emptyIfNull(saveDTO.getRights())) {
            if (rightDTO == null) {
                continue;
            }
            Assert.hasText(rightDTO.getDsKey(), "请设置dsKey");
            // Data-source-level rows carry no dataset, field or valid date; the three flags become
            // 1, 0 or null through toInteger.
            entities.add(toEntity(saveDTO.getRoleId(), rightDTO.getDsKey(), null, null, null,
                    RIGHT_TYPE_DATA_SOURCE, operationRight(rightDTO.getCanDisplay(), rightDTO.getReadable(),
                            rightDTO.getWritable())));
        }
        batchInsert(entities);
    }

    /**
     * The replaced scope is one role within one dsKey; rows of other data sources are untouched.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveDatasetRights(DsDatasetRightSaveDTO saveDTO) {
        checkDataSourceRightEnabled();
        Assert.notNull(saveDTO, "请设置保存参数");
        Assert.hasText(saveDTO.getRoleId(), "请设置roleId");
        Assert.hasText(saveDTO.getDsKey(), "请设置dsKey");
        dsRightDao.deleteByRoleIdAndDsKeyAndType(saveDTO.getRoleId(), saveDTO.getDsKey(), RIGHT_TYPE_DATASET);

        List<DsRight> entities = new ArrayList<>();
        for (DsRightDTO rightDTO : emptyIfNull(saveDTO.getRights())) {
            if (rightDTO == null) {
                continue;
            }
            Assert.hasText(rightDTO.getDatasetId(), "请设置datasetId");
            // The dsKey comes from the request object, not from each row, and each row keeps its
            // own valid date.
            entities.add(toEntity(saveDTO.getRoleId(), saveDTO.getDsKey(), rightDTO.getDatasetId(), null,
                    rightDTO.getValidDate(), RIGHT_TYPE_DATASET, operationRight(rightDTO.getCanDisplay(),
                            rightDTO.getReadable(), rightDTO.getWritable())));
        }
        batchInsert(entities);
    }

    /**
     * The replaced scope is one role, one dsKey and one dataset; field rows of other datasets
     * stay.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveFieldRights(DsFieldRightSaveDTO saveDTO) {
        checkDataSourceRightEnabled();
        Assert.notNull(saveDTO, "请设置保存参数");
        Assert.hasText(saveDTO.getRoleId(), "请设置roleId");
        Assert.hasText(saveDTO.getDsKey(), "请设置dsKey");
        Assert.hasText(saveDTO.getDatasetId(), "请设置datasetId");
        dsRightDao.deleteByRoleIdAndDsKeyAndDatasetAndType(saveDTO.getRoleId(), saveDTO.getDsKey(),
                saveDTO.getDatasetId(), RIGHT_TYPE_FIELD);

        List<DsRight> entities = new ArrayList<>();
        for (DsRightDTO rightDTO : emptyIfNull(saveDTO.getRights())) {
            if (rightDTO == null) {
                continue;
            }
            Assert.hasText(rightDTO.getFieldName(), "请设置fieldName");
            // Field rows never get a valid date, so expiry applies only to dataset rows.
            entities.add(toEntity(saveDTO.getRoleId(), saveDTO.getDsKey(), saveDTO.getDatasetId(),
                    rightDTO.getFieldName(), null, RIGHT_TYPE_FIELD, operationRight(rightDTO.getCanDisplay(),
                            rightDTO.getReadable(), rightDTO.getWritable())));
        }
        batchInsert(entities);
    }

    /**
     * Non-admins get back a new list that drops hidden GeoDatabase sources. The admin and
     * switch-off paths return the caller's own list, or an empty one if it was null.
     */
    @Override
    public List<DataSourceDTO> filterDataSources(List<DataSourceDTO> dataSources) {
        if (!isDataSourceRightEnabled()) {
            return emptyIfNull(dataSources);
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            fillAdminDataSourceOperationRights(dataSources);
            return emptyIfNull(dataSources);
        }

        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        // Only the data source map is needed, so the dataset and field maps are throwaway
        // instances.
        loadCurrentMergedRights(userInfo, null, sourceRightMap, new HashMap<>(), new HashMap<>());

        List<DataSourceDTO> results = new ArrayList<>();
        for (DataSourceDTO dataSource : emptyIfNull(dataSources)) {
            if (dataSource == null) {
                continue;
            }
            // Sources of other store types bypass the rights entirely and get no operation right
            // set.
            if (!Objects.equals(dataSource.getDataStoreType(), DataStoreTypeEnum.GeoDatabase.getValue())) {
                results.add(dataSource);
                continue;
            }
            // The built right always reads as true. It displays when the merged row has display or
            // writable set. For example, a row with canDisplay 0 and writable 1 is still listed.
            OperationRightDTO rightDTO = buildDataSourceOperationRight(dataSource.getKey(), sourceRightMap);
            dataSource.setOperationRight(rightDTO);
            if (Boolean.TRUE.equals(rightDTO.getCanDisplay())) {
                results.add(dataSource);
            }
        }
        return results;
    }

    /**
     * Same rule as the list filter, but for one source. It never hides the source; it only sets
     * its right, and the query is narrowed to that dsKey.
     */
    @Override
    public DataSourceDTO fillDataSourceOperationRight(DataSourceDTO dataSource) {
        if (!isDataSourceRightEnabled() || dataSource == null
                || !Objects.equals(dataSource.getDataStoreType(), DataStoreTypeEnum.GeoDatabase.getValue())) {
            return dataSource;
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            dataSource.setOperationRight(defaultOperationRight(true, true, true));
            return dataSource;
        }

        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        loadCurrentMergedRights(userInfo, dataSource.getKey(), sourceRightMap, new HashMap<>(), new HashMap<>());
        dataSource.setOperationRight(buildDataSourceOperationRight(dataSource.getKey(), sourceRightMap));
        return dataSource;
    }

    /**
     * Works on a dataset tree whose children sit in subsets. A parent stays in the result if it
     * may be shown or has any child left after filtering.
     */
    @Override
    public List<SimpleDatasetDTO> filterSimpleDatasets(String dsKey, List<SimpleDatasetDTO> datasets) {
        if (!isDataSourceRightEnabled()) {
            return emptyIfNull(datasets);
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            fillAdminSimpleDatasetOperationRights(datasets);
            return emptyIfNull(datasets);
        }

        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        Map<String, Map<String, OperationRightDTO>> datasetRightMap = new HashMap<>();
        loadCurrentMergedRights(userInfo, dsKey, sourceRightMap, datasetRightMap, new HashMap<>());
        // Delegates to the recursive private overload, which rebuilds each subsets list.
        return filterSimpleDatasets(dsKey, datasets, sourceRightMap, datasetRightMap);
    }

    /**
     * Sets rights on every node of the tree without removing any node, so callers can show locked
     * entries.
     */
    @Override
    public List<SimpleDatasetDTO> fillSimpleDatasetOperationRights(String dsKey, List<SimpleDatasetDTO> datasets) {
        if (!isDataSourceRightEnabled()) {
            return emptyIfNull(datasets);
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            fillAdminSimpleDatasetOperationRights(datasets);
            return emptyIfNull(datasets);
        }

        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        Map<String, Map<String, OperationRightDTO>> datasetRightMap = new HashMap<>();
        loadCurrentMergedRights(userInfo, dsKey, sourceRightMap, datasetRightMap, new HashMap<>());
        fillSimpleDatasetOperationRights(dsKey, datasets, sourceRightMap, datasetRightMap);
        return emptyIfNull(datasets);
    }

    /**
     * Returns null when the dataset may not be shown; otherwise it returns the same object with
     * its field list narrowed. The operation right is set on the object before that check, so even
     * a hidden dataset has it filled in.
     */
    @Override
    public <T extends DatasetDTO> T filterDatasetDetail(String dsKey, T dataset) {
        if (!isDataSourceRightEnabled() || dataset == null) {
            return dataset;
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            dataset.setOperationRight(defaultOperationRight(true, true, true));
            return dataset;
        }

        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        Map<String, Map<String, OperationRightDTO>> datasetRightMap = new HashMap<>();
        Map<String, Map<String, Map<String, OperationRightDTO>>> fieldRightMap = new HashMap<>();
        loadCurrentMergedRights(userInfo, dsKey, sourceRightMap, datasetRightMap, fieldRightMap);
        // A blank dsKey argument falls back to the dataset's own dsKey for the lookups below.
        String actualDsKey = StringUtil.isEmptyOrWhiteSpace(dsKey) ? dataset.getDsKey() : dsKey;
        String datasetId = dataset.getId();
        boolean canDisplay = canDisplayDataset(actualDsKey, datasetId, sourceRightMap, datasetRightMap);
        dataset.setOperationRight(buildDatasetOperationRight(actualDsKey, datasetId, sourceRightMap,
                datasetRightMap));
        if (!canDisplay) {
            return null;
        }
        // Null means a dataset type other than the four field-carrying DTOs, and such datasets are
        // returned with no field filtering.
        List<FieldDTO> fields = getDatasetFields(dataset);
        if (fields == null) {
            return dataset;
        }
        List<FieldDTO> displayFields = new ArrayList<>();
        for (FieldDTO field : emptyIfNull(fields)) {
            if (field == null) {
                continue;
            }
            // With the manage right, every field resolves to all-true. Otherwise a field with no
            // row resolves to all-true, and only a row with canDisplay false hides it.
            OperationRightDTO fieldRight = getFieldOperationRight(actualDsKey, datasetId, field.getName(),
                    sourceRightMap, fieldRightMap);
            if (canDisplayField(fieldRight)) {
                displayFields.add(field);
            }
        }
        // A new list replaces the old one, so fields are removed but never reordered.
        setDatasetFields(dataset, displayFields);
        return dataset;
    }

    /**
     * Containers (FeatureDataset, GroupDataset) are kept if they may be shown themselves or still
     * have a visible child. For non-admins, subGeoDatasetMap must be non-null whenever a container
     * is present, because it is read directly here. The admin path leaves typeCount as the caller
     * passed it.
     */
    @Override
    public List<IGeoDataset> filterGeoDatasets(String dsKey, List<IGeoDataset> datasets,
                                               Map<IGeoDataset, List<IGeoDataset>> subGeoDatasetMap,
                                               Map<Integer, Integer> typeCount) {
        if (!isDataSourceRightEnabled()) {
            return emptyIfNull(datasets);
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            return emptyIfNull(datasets);
        }

        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        Map<String, Map<String, OperationRightDTO>> datasetRightMap = new HashMap<>();
        loadCurrentMergedRights(userInfo, dsKey, sourceRightMap, datasetRightMap, new HashMap<>());

        List<IGeoDataset> result = new ArrayList<>();
        for (IGeoDataset dataset : emptyIfNull(datasets)) {
            if (dataset == null) {
                continue;
            }
            if (dataset.getType() == GeoDatasetType.FeatureDataset
                    || dataset.getType() == GeoDatasetType.GroupDataset) {
                // A container with no entry in the map yields an empty child list, because the
                // private filter treats null as empty.
                List<IGeoDataset> subs = filterDisplayGeoDatasets(dsKey, subGeoDatasetMap.get(dataset),
                        sourceRightMap, datasetRightMap);
                if (canDisplayGeoDataset(dsKey, dataset, sourceRightMap, datasetRightMap) || !subs.isEmpty()) {
                    // The filtered child list replaces the stored one only for kept containers;
                    // dropped containers keep their old entry in the map.
                    subGeoDatasetMap.put(dataset, subs);
                    result.add(dataset);
                }
                continue;
            }
            if (canDisplayGeoDataset(dsKey, dataset, sourceRightMap, datasetRightMap)) {
                result.add(dataset);
            }
        }
        // The counts are rebuilt from the kept top-level datasets and their filtered children.
        refreshTypeCount(result, subGeoDatasetMap, typeCount);
        return result;
    }

    /**
     * A flat filter: it does not look into container children, and each entry is checked by its
     * own display right.
     */
    @Override
    public List<IGeoDataset> filterDisplayGeoDatasets(String dsKey, List<IGeoDataset> datasets) {
        if (!isDataSourceRightEnabled()) {
            return emptyIfNull(datasets);
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            return emptyIfNull(datasets);
        }
        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        Map<String, Map<String, OperationRightDTO>> datasetRightMap = new HashMap<>();
        loadCurrentMergedRights(userInfo, dsKey, sourceRightMap, datasetRightMap, new HashMap<>());
        return filterDisplayGeoDatasets(dsKey, datasets, sourceRightMap, datasetRightMap);
    }

    /**
     * If the dataset cannot be read, the result is emptied and total set to 0. With the manage
     * right it is returned unchanged. Otherwise, hidden columns are removed from fields and from
     * each feature's attributes. Total is not changed when only fields are hidden.
     */
    @Override
    public DataQueryResult filterQueryResult(String dsKey, String datasetId, DataQueryResult result) {
        if (!isDataSourceRightEnabled() || result == null) {
            return result;
        }
        LoginUserInfo userInfo = getCurrentUser();
        if (isAdmin(userInfo)) {
            return result;
        }

        Map<String, OperationRightDTO> sourceRightMap = new HashMap<>();
        Map<String, Map<String, OperationRightDTO>> datasetRightMap = new HashMap<>();
        Map<String, Map<String, Map<String, OperationRightDTO>>> fieldRightMap = new HashMap<>();
        loadCurrentMergedRights(userInfo, dsKey, sourceRightMap, datasetRightMap, fieldRightMap);
        // Reading uses the dataset row's readable flag, or the manage right, with the datasetId
        // passed in as is rather than derived.
        if (!canReadDataset(dsKey, datasetId, sourceRightMap, datasetRightMap)) {
            result.setFields(new ArrayList<>());
            result.setData(new ArrayList<>());
            result.setTotal(0L);
            return result;
        }
        // The manage right already makes every field all-true, so per-field checks would change
        // nothing.
        if (canManageDataSource(dsKey, sourceRightMap)) {
            return result;
        }
        // Holds the trimmed names of the kept columns, so attributes can be matched without asking
        // for each field's right again.
        Set<String> displayFields = new HashSet<>();
        if (result.getFields() != null) {
            List<ReturnField> fields = new ArrayList<>();
            for (ReturnField field : result.getFields()) {
                if (field == null) {
                    continue;
                }
                if (canDisplayField(getFieldOperationRight(dsKey, datasetId, field.getName(), sourceRightMap,
                        fieldRightMap))) {
                    fields.add(field);
                    displayFields.add(normalize(field.getName()));
                }
            }
            result.setFields(fields);
        }
        if (result.getData() == null) {
            return result;
        }
        for (FeatureResult feature : result.getData()) {
            if (feature == null || feature.getAttributes() == null) {
                continue;
            }
            // LinkedHashMap keeps the attribute order of the original map.
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : feature.getAttributes().entrySet()) {
                String fieldName = entry.getKey();
                // An attribute named in a kept column passes at once. An attribute with no column
                // and no field row resolves to all-true and is kept. One whose merged field row
                // has canDisplay false is dropped.
                if (displayFields.contains(normalize(fieldName)) || canDisplayField(getFieldOperationRight(dsKey, datasetId,
                        fieldName, sourceRightMap, fieldRightMap))) {
                    attributes.put(fieldName, entry.getValue());
                }
            }
            feature.setAttributes(attributes);
        }
        return result;
    }

    /**
     * 当前登录用户
     *
     * @return
     */
    private LoginUserInfo getCurrentUser() {
        // Outside a request-bound thread there are no request attributes, so the user is null.
        // Callers then treat it as a non-admin with no roles.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();
        if (attributes == null) {
            return null;
        }
        HttpServletRequest request = attributes.getRequest();
        return loginUserHelper == null ? null : loginUserHelper.getCurrentUser(request);
    }

    /**
     * 是否管理员
     *
     * @param userInfo
     * @return
     */
    private boolean isAdmin(LoginUserInfo userInfo) {
        // A null user or helper is never an admin.
        return userInfo != null && loginUserHelper != null && loginUserHelper.isAdmin(userInfo);
    }

    /**
     * 加载当前登录用户权限
     *
     * @param userInfo
     * @param dsKey
     * @param sourceRightMap
     * @param datasetRightMap
     * @param fieldRightMap
     */
    private void loadCurrentMergedRights(LoginUserInfo userInfo, String dsKey,
                                         Map<String, OperationRightDTO> sourceRightMap,
                                         Map<String, Map<String, OperationRightDTO>> datasetRightMap,
                                         Map<String, Map<String, Map<String, OperationRightDTO>>> fieldRightMap) {
        // The roleId value may list several roles separated by commas. For example, "r1, r2,"
        // becomes [r1, r2]. With no roles the maps stay empty, so datasets and GeoDatabase sources
        // are hidden while fields fall back to visible.
        List<String> roleIds = splitIds(userInfo == null ? null : userInfo.getRoleId());
        if (!roleIds.isEmpty()) {
            // One query covers all roles, and the merge takes the union across them.
            List<DsRight> dsRights = dsRightDao.selectByRoleIds(roleIds, dsKey);
            mergeRights(dsRights, sourceRightMap, datasetRightMap, fieldRightMap, true);
        }
    }

    /**
     * 合并权限
     *
     * @param dsRights
     * @param sourceRightMap
     * @param datasetRightMap
     * @param fieldRightMap
     * @param filterDatasetValidDate
     */
    private void mergeRights(List<DsRight> dsRights, Map<String, OperationRightDTO> sourceRightMap,
                             Map<String, Map<String, OperationRightDTO>> datasetRightMap,
                             Map<String, Map<String, Map<String, OperationRightDTO>>> fieldRightMap,
                             boolean filterDatasetValidDate) {
        // The clock is read once, so every row is judged against the same instant.
        Date now = new Date();
        for (DsRight dsRight : emptyIfNull(dsRights)) {
            // Rows with no type or a blank dsKey cannot be placed in any map and are skipped.
            if (dsRight == null || dsRight.getType() == null || StringUtil.isEmptyOrWhiteSpace(dsRight.getDsKey())) {
                continue;
            }
            // The Integer type unboxes here, which the null check above makes possible. Source
            // rows from several roles are OR-merged into one entry per trimmed dsKey.
            if (dsRight.getType() == RIGHT_TYPE_DATA_SOURCE) {
                OperationRightDTO rightDTO = sourceRightMap.computeIfAbsent(normalize(dsRight.getDsKey()),
                        k -> emptyRight());
                mergeOperation(rightDTO, dsRight);
                continue;
            }
            // A dataset row past its valid date is left out entirely, as if it did not exist.
            // Because its type is 2, it also fails the field branch below.
            if (dsRight.getType() == RIGHT_TYPE_DATASET
                    && isValidDatasetRight(filterDatasetValidDate, dsRight.getValidDate(), now)) {
                if (StringUtil.isEmptyOrWhiteSpace(dsRight.getDatasetId())) {
                    continue;
                }
                OperationRightDTO rightDTO = datasetRightMap
                        .computeIfAbsent(normalize(dsRight.getDsKey()), k -> new HashMap<>())
                        .computeIfAbsent(normalize(dsRight.getDatasetId()), k -> emptyRight());
                mergeOperation(rightDTO, dsRight);
            } else if (dsRight.getType() == RIGHT_TYPE_FIELD && !StringUtil.isEmptyOrWhiteSpace(dsRight.getDatasetId())
                    && !StringUtil.isEmptyOrWhiteSpace(dsRight.getFieldName())) {
                OperationRightDTO rightDTO = fieldRightMap
                        .computeIfAbsent(normalize(dsRight.getDsKey()), k -> new HashMap<>())
                        .computeIfAbsent(normalize(dsRight.getDatasetId()), k -> new HashMap<>())
                        .computeIfAbsent(normalize(dsRight.getFieldName()), k -> emptyRight());
                // Field rows use the three-state merge instead of a plain OR, so an undecided flag
                // can survive.
                mergeFieldOperation(rightDTO, dsRight);
            }
        }
    }

    /**
     * 合并操作权限
     *
     * @param operationRight
     * @param dsRight
     */
    private void mergeOperation(OperationRightDTO operationRight, DsRight dsRight) {
        // OR-merge: a flag is true once any role's row has 1. A null in a row counts as false, so
        // the result is never null.
        operationRight.setCanDisplay(or(operationRight.getCanDisplay(), dsRight.getCanDisplay()));
        operationRight.setReadable(or(operationRight.getReadable(), dsRight.getReadable()));
        operationRight.setWritable(or(operationRight.getWritable(), dsRight.getWritable()));
    }

    /**
     * 合并字段权限
     *
     * @param operationRight
     * @param dsRight
     */
    private void mergeFieldOperation(OperationRightDTO operationRight, DsRight dsRight) {
        // The entry starts as all-false. For example, role A has canDisplay 0 and role B has null:
        // false with 0 gives false, then false with null gives null, and canDisplayField treats
        // null as visible. A 1 from any role still gives true.
        operationRight.setCanDisplay(mergeFieldRight(operationRight.getCanDisplay(), dsRight.getCanDisplay()));
        operationRight.setReadable(mergeFieldRight(operationRight.getReadable(), dsRight.getReadable()));
        operationRight.setWritable(mergeFieldRight(operationRight.getWritable(), dsRight.getWritable()));
    }

    /**
     * 判断数据集权限是否在有效期
     *
     * @param filterInvalid
     * @param validDate
     * @param now
     * @return
     */
    private boolean isValidDatasetRight(boolean filterInvalid, Date validDate, Date now) {
        // Rows with no valid date, or calls that do not filter, never expire.
        if (!filterInvalid || validDate == null) {
            return true;
        }
        // The expiry runs to the end of the valid day in the JVM's default time zone. A date
        // stamped 08:00 on day D stays valid until 23:59:59.999 on day D.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(validDate);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);
        return !now.after(endCalendar.getTime());
    }

    /**
     * 过滤数据集列表
     *
     * @param dsKey
     * @param datasets
     * @param sourceRightMap
     * @param datasetRightMap
     * @return
     */
    private List<SimpleDatasetDTO> filterSimpleDatasets(String dsKey, List<SimpleDatasetDTO> datasets,
                                                        Map<String, OperationRightDTO> sourceRightMap,
                                                        Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // Children are filtered before the parent, so the parent's keep rule can look at what is
        // left. This works because emptyIfNull makes each subsets list non-null.
        List<SimpleDatasetDTO> result = new ArrayList<>();
        for (SimpleDatasetDTO dataset : emptyIfNull(datasets)) {
            if (dataset == null) {
                continue;
            }
            dataset.setSubsets(filterSimpleDatasets(dsKey, dataset.getSubsets(), sourceRightMap, datasetRightMap));
            String datasetId = dataset.getId();
            OperationRightDTO rightDTO = buildDatasetOperationRight(dsKey, datasetId, sourceRightMap, datasetRightMap);
            dataset.setOperationRight(rightDTO);
            if (Boolean.TRUE.equals(rightDTO.getCanDisplay()) || !dataset.getSubsets().isEmpty()) {
                result.add(dataset);
            }
        }
        return result;
    }

    /**
     * 填充数据集列表操作权限
     *
     * @param dsKey
     * @param datasets
     * @param sourceRightMap
     * @param datasetRightMap
     */
    private void fillSimpleDatasetOperationRights(String dsKey, List<SimpleDatasetDTO> datasets,
                                                  Map<String, OperationRightDTO> sourceRightMap,
                                                  Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // Same recursion as the filter, but it only sets rights and removes nothing.
        for (SimpleDatasetDTO dataset : emptyIfNull(datasets)) {
            if (dataset == null) {
                continue;
            }
            fillSimpleDatasetOperationRights(dsKey, dataset.getSubsets(), sourceRightMap, datasetRightMap);
            dataset.setOperationRight(buildDatasetOperationRight(dsKey, dataset.getId(), sourceRightMap, datasetRightMap));
        }
    }

    /**
     * 填充管理员数据集列表操作权限
     *
     * @param datasets
     */
    private void fillAdminSimpleDatasetOperationRights(List<SimpleDatasetDTO> datasets) {
        // Full rights on every node, including nested subsets.
        for (SimpleDatasetDTO dataset : emptyIfNull(datasets)) {
            if (dataset == null) {
                continue;
            }
            fillAdminSimpleDatasetOperationRights(dataset.getSubsets());
            dataset.setOperationRight(defaultOperationRight(true, true, true));
        }
    }

    /**
     * 填充管理员数据源操作权限
     *
     * @param dataSources
     */
    private void fillAdminDataSourceOperationRights(List<DataSourceDTO> dataSources) {
        // Only GeoDatabase sources get a right here, which matches the non-admin filter.
        for (DataSourceDTO dataSource : emptyIfNull(dataSources)) {
            if (dataSource == null
                    || !Objects.equals(dataSource.getDataStoreType(), DataStoreTypeEnum.GeoDatabase.getValue())) {
                continue;
            }
            dataSource.setOperationRight(defaultOperationRight(true, true, true));
        }
    }

    /**
     * 刷新数据集类型数量统计
     *
     * @param datasets
     * @param subGeoDatasetMap
     * @param typeCount
     */
    private void refreshTypeCount(List<IGeoDataset> datasets, Map<IGeoDataset, List<IGeoDataset>> subGeoDatasetMap,
                                  Map<Integer, Integer> typeCount) {
        // Existing keys are set to 0 first, so a type whose datasets were all hidden shows 0
        // instead of keeping its old count. Keys not seen before are added when a dataset of that
        // type is counted.
        if (typeCount == null) {
            return;
        }
        for (Integer key : new ArrayList<>(typeCount.keySet())) {
            typeCount.put(key, 0);
        }
        for (IGeoDataset dataset : emptyIfNull(datasets)) {
            if (dataset == null || dataset.getType() == null) {
                continue;
            }
            increaseTypeCount(typeCount, dataset.getType());
            // Children are counted only one level deep, and only for the two container types.
            if (dataset.getType() == GeoDatasetType.FeatureDataset || dataset.getType() == GeoDatasetType.GroupDataset) {
                List<IGeoDataset> subs = subGeoDatasetMap == null ? null : subGeoDatasetMap.get(dataset);
                for (IGeoDataset sub : emptyIfNull(subs)) {
                    if (sub == null || sub.getType() == null) {
                        continue;
                    }
                    increaseTypeCount(typeCount, sub.getType());
                }
            }
        }
    }

    /**
     * 累加数据集类型数量
     *
     * @param typeCount
     * @param type
     */
    private void increaseTypeCount(Map<Integer, Integer> typeCount, GeoDatasetType type) {
        // The map is keyed by the type's integer value; the first occurrence stores 1.
        Integer key = type.getValue();
        typeCount.put(key, typeCount.get(key) == null ? 1 : typeCount.get(key) + 1);
    }

    /**
     * 过滤可显示的数据集列表
     *
     * @param dsKey
     * @param datasets
     * @param sourceRightMap
     * @param datasetRightMap
     * @return
     */
    private List<IGeoDataset> filterDisplayGeoDatasets(String dsKey, List<IGeoDataset> datasets,
                                                       Map<String, OperationRightDTO> sourceRightMap,
                                                       Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // A null list gives an empty result, never null.
        List<IGeoDataset> result = new ArrayList<>();
        for (IGeoDataset dataset : emptyIfNull(datasets)) {
            if (dataset != null && canDisplayGeoDataset(dsKey, dataset, sourceRightMap, datasetRightMap)) {
                result.add(dataset);
            }
        }
        return result;
    }

    /**
     * 判断库级是否可显示
     *
     * @param dsKey
     * @param sourceRightMap
     * @return
     */
    private boolean canDisplayDataSource(String dsKey, Map<String, OperationRightDTO> sourceRightMap) {
        // A writable grant also implies display, so a source that can be managed is always listed.
        OperationRightDTO rightDTO = getOperationRight(sourceRightMap, dsKey);
        return Boolean.TRUE.equals(rightDTO.getCanDisplay()) || Boolean.TRUE.equals(rightDTO.getWritable());
    }

    /**
     * 构建数据源操作权限
     *
     * @param dsKey
     * @param sourceRightMap
     * @return
     */
    private OperationRightDTO buildDataSourceOperationRight(String dsKey, Map<String, OperationRightDTO> sourceRightMap) {
        // The data source right is readable in every case; only display and writable depend on the
        // rows.
        boolean writable = canManageDataSource(dsKey, sourceRightMap);
        return defaultOperationRight(canDisplayDataSource(dsKey, sourceRightMap), true, writable);
    }

    /**
     * 是否可管理数据源
     *
     * @param dsKey
     * @param sourceRightMap
     * @return
     */
    private boolean canManageDataSource(String dsKey, Map<String, OperationRightDTO> sourceRightMap) {
        // A data source row with writable 1 is the manage right, which the dataset and field
        // checks below treat as a full override.
        return Boolean.TRUE.equals(getOperationRight(sourceRightMap, dsKey).getWritable());
    }

    /**
     * 构建数据集操作权限
     *
     * @param dsKey
     * @param datasetId
     * @param sourceRightMap
     * @param datasetRightMap
     * @return
     */
    private OperationRightDTO buildDatasetOperationRight(String dsKey, String datasetId,
                                                         Map<String, OperationRightDTO> sourceRightMap,
                                                         Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // Each flag is computed separately, and the manage right turns all three on.
        return defaultOperationRight(canDisplayDataset(dsKey, datasetId, sourceRightMap, datasetRightMap),
                canReadDataset(dsKey, datasetId, sourceRightMap, datasetRightMap),
                canWriteDataset(dsKey, datasetId, sourceRightMap, datasetRightMap));
    }

    /**
     * 是否可显示数据集
     *
     * @param dsKey
     * @param datasetId
     * @param sourceRightMap
     * @param datasetRightMap
     * @return
     */
    private boolean canDisplayDataset(String dsKey, String datasetId, Map<String, OperationRightDTO> sourceRightMap,
                                      Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // A data-source-level canDisplay alone does not show datasets; each dataset needs its own
        // row with canDisplay 1 unless the user holds the manage right.
        return canManageDataSource(dsKey, sourceRightMap)
                || Boolean.TRUE.equals(getOperationRight(datasetRightMap, dsKey, datasetId).getCanDisplay());
    }

    /**
     * 是否可读数据集
     *
     * @param dsKey
     * @param datasetId
     * @param sourceRightMap
     * @param datasetRightMap
     * @return
     */
    private boolean canReadDataset(String dsKey, String datasetId, Map<String, OperationRightDTO> sourceRightMap,
                                   Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // A dataset with no row, or with an expired row, is not readable without the manage right.
        return canManageDataSource(dsKey, sourceRightMap)
                || Boolean.TRUE.equals(getOperationRight(datasetRightMap, dsKey, datasetId).getReadable());
    }

    /**
     * 是否可写数据集
     *
     * @param dsKey
     * @param datasetId
     * @param sourceRightMap
     * @param datasetRightMap
     * @return
     */
    private boolean canWriteDataset(String dsKey, String datasetId, Map<String, OperationRightDTO> sourceRightMap,
                                    Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // Dataset writes need a dataset row with writable 1, or the manage right.
        return canManageDataSource(dsKey, sourceRightMap)
                || Boolean.TRUE.equals(getOperationRight(datasetRightMap, dsKey, datasetId).getWritable());
    }

    /**
     * 获取字段操作权限
     *
     * @param dsKey
     * @param datasetId
     * @param fieldName
     * @param sourceRightMap
     * @param fieldRightMap
     * @return
     */
    private OperationRightDTO getFieldOperationRight(String dsKey, String datasetId, String fieldName,
                                                     Map<String, OperationRightDTO> sourceRightMap,
                                                     Map<String, Map<String, Map<String, OperationRightDTO>>> fieldRightMap) {
        // The lookup order is: manage right first, then blank inputs, then the dsKey, the dataset
        // and the field. A missing level at any step grants all-true.
        if (canManageDataSource(dsKey, sourceRightMap)) {
            return operationRight(true, true, true);
        }
        if (StringUtil.isEmptyOrWhiteSpace(datasetId) || StringUtil.isEmptyOrWhiteSpace(fieldName)) {
            // A blank dataset or field name gives all-false, which hides the field.
            return emptyRight();
        }
        Map<String, Map<String, OperationRightDTO>> datasetMap = fieldRightMap.get(normalize(dsKey));
        if (datasetMap == null) {
            return operationRight(true, true, true);
        }
        Map<String, OperationRightDTO> fieldMap = datasetMap.get(normalize(datasetId));
        if (fieldMap == null) {
            return operationRight(true, true, true);
        }
        OperationRightDTO right = fieldMap.get(normalize(fieldName));
        return right == null ? operationRight(true, true, true) : right;
    }

    /**
     * 是否可显示字段
     *
     * @param rightDTO
     * @return
     */
    private boolean canDisplayField(OperationRightDTO rightDTO) {
        // Only an explicit false hides a field; null, meaning undecided after the merge, is shown.
        return rightDTO == null || rightDTO.getCanDisplay() == null || Boolean.TRUE.equals(rightDTO.getCanDisplay());
    }

    /**
     * 是否可显示数据集
     *
     * @param dsKey
     * @param dataset
     * @param sourceRightMap
     * @param datasetRightMap
     * @return
     */
    private boolean canDisplayGeoDataset(String dsKey, IGeoDataset dataset,
                                         Map<String, OperationRightDTO> sourceRightMap,
                                         Map<String, Map<String, OperationRightDTO>> datasetRightMap) {
        // The map key for a geo dataset comes from GeoDatasetUtil using dsKey and the dataset, so
        // it must match how datasetId was stored when saving.
        String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey, dataset);
        return canDisplayDataset(dsKey, datasetId, sourceRightMap, datasetRightMap);
    }

    /**
     * 获取操作权限
     *
     * @param rightMap
     * @param dsKey
     * @return
     */
    private OperationRightDTO getOperationRight(Map<String, OperationRightDTO> rightMap, String dsKey) {
        // A missing entry gives a fresh all-false right, so callers never see null.
        OperationRightDTO rightDTO = rightMap.get(normalize(dsKey));
        return rightDTO == null ? emptyRight() : rightDTO;
    }

    /**
     * 获取操作权限
     *
     * @param rightMap
     * @param dsKey
     * @param datasetId
     * @return
     */
    private OperationRightDTO getOperationRight(Map<String, Map<String, OperationRightDTO>> rightMap,
                                                String dsKey, String datasetId) {
        // A blank datasetId gives all-false without a lookup.
        Map<String, OperationRightDTO> datasetMap = rightMap.get(normalize(dsKey));
        if (datasetMap == null || StringUtil.isEmptyOrWhiteSpace(datasetId)) {
            return emptyRight();
        }
        OperationRightDTO rightDTO = datasetMap.get(normalize(datasetId));
        return rightDTO == null ? emptyRight() : rightDTO;
    }

    /**
     * 转DTO
     *
     * @param entity
     * @return
     */
    private DsRightDTO toDTO(DsRight entity) {
        // Stored ints become Booleans: 1 becomes true, any other number becomes false, and null
        // stays null.
        DsRightDTO dto = new DsRightDTO();
        dto.setDsKey(entity.getDsKey());
        dto.setDatasetId(entity.getDatasetId());
        dto.setFieldName(entity.getFieldName());
        dto.setValidDate(entity.getValidDate());
        dto.setCanDisplay(toBoolean(entity.getCanDisplay()));
        dto.setReadable(toBoolean(entity.getReadable()));
        dto.setWritable(toBoolean(entity.getWritable()));
        return dto;
    }

    /**
     * 构建实体
     *
     * @param roleId
     * @param dsKey
     * @param datasetId
     * @param fieldName
     * @param validDate
     * @param type
     * @param operationRight
     * @return
     */
    private DsRight toEntity(String roleId, String dsKey, String datasetId, String fieldName, Date validDate,
                             int type, OperationRightDTO operationRight) {
        DsRight entity = new DsRight();
        // The ID is a random UUID with its dashes removed, which leaves 32 hex characters.
        entity.setId(UUID.randomUUID().toString().replace("-", ""));
        entity.setRoleId(roleId);
        entity.setDsKey(dsKey);
        entity.setDatasetId(datasetId);
        entity.setFieldName(fieldName);
        entity.setType(type);
        entity.setValidDate(validDate);
        entity.setCanDisplay(toInteger(operationRight == null ? null : operationRight.getCanDisplay()));
        entity.setReadable(toInteger(operationRight == null ? null : operationRight.getReadable()));
        entity.setWritable(toInteger(operationRight == null ? null : operationRight.getWritable()));
        return entity;
    }

    /**
     * 批量保存
     *
     * @param entities
     */
    private void batchInsert(List<DsRight> entities) {
        // An empty list skips the DAO call, so saving no rights leaves only the delete.
        if (!entities.isEmpty()) {
            dsRightDao.batchInsert(entities);
        }
    }

    /**
     * 获取数据集字段
     *
     * @param dataset
     * @return
     */
    private List<FieldDTO> getDatasetFields(DatasetDTO dataset) {
        // The four field-carrying DTO types are tried in turn; any other subtype gives null.
        if (dataset instanceof FeatureClassDTO) {
            return ((FeatureClassDTO) dataset).getFields();
        }
        if (dataset instanceof TableDatasetDTO) {
            return ((TableDatasetDTO) dataset).getFields();
        }
        if (dataset instanceof MosaicDatasetDTO) {
            return ((MosaicDatasetDTO) dataset).getFields();
        }
        if (dataset instanceof TableViewDTO) {
            return ((TableViewDTO) dataset).getFields();
        }
        return null;
    }

    /**
     * 设置数据集字段
     *
     * @param dataset
     * @param fields
     */
    private void setDatasetFields(DatasetDTO dataset, List<FieldDTO> fields) {
        // Must match getDatasetFields; an unlisted type is silently left as is.
        if (dataset instanceof FeatureClassDTO) {
            ((FeatureClassDTO) dataset).setFields(fields);
        } else if (dataset instanceof TableDatasetDTO) {
            ((TableDatasetDTO) dataset).setFields(fields);
        } else if (dataset instanceof MosaicDatasetDTO) {
            ((MosaicDatasetDTO) dataset).setFields(fields);
        } else if (dataset instanceof TableViewDTO) {
            ((TableViewDTO) dataset).setFields(fields);
        }
    }

    /**
     * 校验权限开关
     */
    private void checkDataSourceRightEnabled() {
        // Throws IllegalArgumentException through Spring Assert when the switch is off or unset.
        Assert.isTrue(isDataSourceRightEnabled(), "请开启数据源权限");
    }

    /**
     * 是否启用权限
     *
     * @return
     */
    private boolean isDataSourceRightEnabled() {
        // The switch is on only when its value is exactly TRUE; null counts as off.
        return userRightProperties != null && Boolean.TRUE.equals(userRightProperties.getDataSourceEnable());
    }

    /**
     * 构建操作权限
     *
     * @param canDisplay
     * @param readable
     * @param writable
     * @return
     */
    private OperationRightDTO operationRight(Boolean canDisplay, Boolean readable, Boolean writable) {
        // Copies the flags as given, nulls included. defaultOperationRight is the variant that
        // forces non-null values.
        OperationRightDTO rightDTO = new OperationRightDTO();
        rightDTO.setCanDisplay(canDisplay);
        rightDTO.setReadable(readable);
        rightDTO.setWritable(writable);
        return rightDTO;
    }

    /**
     * 构建默认操作权限
     *
     * @param canDisplay
     * @param readable
     * @param writable
     * @return
     */
    private OperationRightDTO defaultOperationRight(Boolean canDisplay, Boolean readable, Boolean writable) {
        // A null flag becomes false, so the result has no nulls.
        return operationRight(Boolean.TRUE.equals(canDisplay), Boolean.TRUE.equals(readable), Boolean.TRUE.equals(writable));
    }

    /**
     * 空权限
     *
     * @return
     */
    private OperationRightDTO emptyRight() {
        // A new object on each call, so callers that merge into it do not share state.
        return operationRight(false, false, false);
    }

    /**
     * 或权限
     *
     * @param left
     * @param rightValue
     * @return
     */
    private Boolean or(Boolean left, Integer rightValue) {
        // Null on either side counts as false.
        return Boolean.TRUE.equals(left) || Boolean.TRUE.equals(toBoolean(rightValue));
    }

    /**
     * 合并字段权限
     *
     * @param left
     * @param rightValue
     * @return
     */
    private Boolean mergeFieldRight(Boolean left, Integer rightValue) {
        // Three-state OR: true if either side is true, false only if both are known and false,
        // otherwise null.
        Boolean right = toBoolean(rightValue);
        if (Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right)) {
            return true;
        }
        if (left != null && right != null) {
            return false;
        }
        return null;
    }

    /**
     * Integer转Boolean
     *
     * @param value
     * @return
     */
    private Boolean toBoolean(Integer value) {
        // Only 1 counts as granted; for example, 2 gives false.
        if (value == null) {
            return null;
        }
        return value == 1;
    }

    /**
     * Boolean转Integer
     *
     * @param value
     * @return
     */
    private Integer toInteger(Boolean value) {
        // Null stays null, so an unset flag is stored as NULL instead of 0.
        if (value == null) {
            return null;
        }
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    /**
     * 规范化
     *
     * @param value
     * @return
     */
    private String normalize(String value) {
        // Null becomes an empty key so map lookups never receive null, and keys with surrounding
        // spaces match their trimmed form.
        return value == null ? "" : value.trim();
    }

    /**
     * 拆分id
     *
     * @param ids
     * @return
     */
    private List<String> splitIds(String ids) {
        List<String> result = new ArrayList<>();
        if (StringUtil.isEmptyOrWhiteSpace(ids)) {
            return result;
        }
        // Blank pieces between commas are dropped; duplicates are kept as they are.
        for (String item : ids.split(",")) {
            String trimmed = normalize(item);
            if (!StringUtil.isEmptyOrWhiteSpace(trimmed)) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * null转空列表
     *
     * @param list
     * @param <T>
     * @return
     */
    private <T> List<T> emptyIfNull(List<T> list) {
        // A non-null list is returned as the same instance, so callers filling rights change the
        // caller's own objects.
        return list == null ? new ArrayList<>() : list;
    }
}
