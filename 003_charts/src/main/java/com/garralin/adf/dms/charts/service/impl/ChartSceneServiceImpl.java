/*
 * Manages a per-user tree of chart scenes, where group rows act as folders and other rows are
 * chart scenes, on top of the scene, template and version DAOs. The current user is resolved from
 * the servlet request bound to the thread. Reads load the user's rows once with selectAll and then
 * build a nested tree or a flat list in memory. Writes check the license, ownership, parent type
 * and name uniqueness before persisting. Copying and creating from a template both build a new row
 * with a fresh 32-character id and hand it to saveScene, which also records config versions and
 * log entries.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.garralin.adf.dms.charts.check.ChartLicenseChecker;
import com.garralin.adf.dms.charts.dao.ChartSceneDao;
import com.garralin.adf.dms.charts.dao.ChartSceneTemplateDao;
import com.garralin.adf.dms.charts.dao.ChartSceneVersionDao;
import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.dto.LogEventIdConstants;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;
import com.garralin.adf.dms.charts.entity.ChartSceneVersion;
import com.garralin.adf.dms.charts.service.ChartSceneMaterialService;
import com.garralin.adf.dms.charts.service.ChartSceneService;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.component.LoginUserHelper;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.gis.basic.RefObject;
import com.github.pagehelper.PageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Transactional(rollbackFor = Exception.class)
@Primary
@Service
public class ChartSceneServiceImpl implements ChartSceneService {
    private static final Logger log = LoggerFactory.getLogger(ChartSceneServiceImpl.class);
    @Resource
    private ChartSceneDao chartSceneDao;
    @Resource
    private ChartSceneTemplateDao chartSceneTemplateDao;
    /**
     * Stores config snapshots per scene; saveScene writes them, and listChartSceneVersion and
     * getChartSceneVersion read them.
     */
    @Resource
    private ChartSceneVersionDao chartSceneVersionDao;
    /**
     * Invoked first in saveScene, deleteScene and moveChartScene, so copy and template creation
     * are covered through saveScene, while addSceneGroup and the reads are not.
     */
    @Resource
    private ChartLicenseChecker chartLicenseChecker;

    @Resource
    private LoginUserHelper loginUserHelper;

    @Resource
    private SysLogService sysLogService;
    /**
     * Rewrites material URLs inside configs when a scene is copied, and deletes the materials
     * owned by scenes being removed.
     */
    @Resource
    private ChartSceneMaterialService chartSceneMaterialService;

    /**
     * Returns the scene tree visible to the caller, starting from rows with no parent.
     * withDataScene decides whether chart scenes appear as nodes or only groups do, and keyword
     * prunes the branches that don't match.
     */
    @Override
    public List<ChartSceneDTO> tree(Boolean withDataScene, String keyword) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        //如果是系统管理员，则查询所有的专题。普通用户只能查询自己的
        String userId = loginUserInfo.getUserId();
        // Only admins whose identity source is not "gcloud" get a null userId, which makes
        // selectAll return every user's scenes.
        if(!"gcloud".equals(loginUserInfo.getIdentitySource()) && loginUserHelper.isSystemAdmin(loginUserInfo)){
            userId = null;
        }
        List<ChartScene> allChartScenes = chartSceneDao.selectAll(userId);
        // A null pid is mapped to "" because Collectors.groupingBy rejects null keys;
        // completeChildren looks up root nodes under that same "" key.
        Map<String, List<ChartScene>> allChartScenesMap = allChartScenes.stream().collect(Collectors.groupingBy(s -> s.getPid() == null ? "" : s.getPid()));
        // Running total of data scenes filled in by completeChildren; the top-level sum is not
        // returned here, only the per-node counts on each DTO.
        RefObject<Integer> sceneCount = new RefObject<>(0);
        List<ChartSceneDTO> sceneDTOList = completeChildren(allChartScenesMap, null, keyword, withDataScene, sceneCount);

        return sceneDTOList;
    }

    /**
     * Returns the non-group scenes under pid as a flat list, reaching into nested groups; a null
     * pid starts from the root. Visibility follows the same admin rule as tree.
     */
    @Override
    public List<ChartSceneDTO> listScene(String pid, String keyword){
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        //如果是系统管理员，则查询所有的专题。普通用户只能查询自己的
        String userId = loginUserInfo.getUserId();
        if(!"gcloud".equals(loginUserInfo.getIdentitySource()) && loginUserHelper.isSystemAdmin(loginUserInfo)){
            userId = null;
        }
        List<ChartScene> allChartScenes = chartSceneDao.selectAll(userId);

        return getAllDataScene(allChartScenes, pid, keyword);
    }

    /**
     * No user filtering is applied here. Each entity is copied into a DTO in the order the DAO
     * returns them, with config included.
     */
    @Override
    public List<ChartSceneDTO> listSceneByIds(List<String> ids){
        List<ChartScene> allChartScenes = chartSceneDao.selectByIds(ids);
        List<ChartSceneDTO> chartSceneDTOS = new ArrayList<>();
        for(ChartScene entity : allChartScenes) {
            chartSceneDTOS.add(convertCharScene(entity));
        }
        return chartSceneDTOS;
    }

    /**
     * Returns null rather than throwing when the id is unknown.
     */
    @Override
    public ChartSceneDTO getDetail(String id) {
        ChartScene chartScene = chartSceneDao.selectByPrimaryKey(id);
        if (chartScene != null){
            return convertCharScene(chartScene);
        }
        return null;
    }

    /**
     * Inserts when the id is empty or unknown, and otherwise updates the existing row. It returns
     * the scene id, which is generated when the caller supplies none.
     */
    @Override
    public String saveScene(ChartScene chartScene) {
        //检查授权
        chartLicenseChecker.check();
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        boolean createScene = false;
        boolean addVersion = true;
        ChartScene existChart = null;
        createScene = StringUtil.isEmpty(chartScene.getId());
        if(!createScene) {
            existChart = chartSceneDao.selectByPrimaryKey(chartScene.getId());
            if(existChart == null){
                //不存在但长度为32的id仍按新增处理
                Assert.isTrue(chartScene.getId().length() == 32, "场景不存在！");
                createScene = true;
            }
        }
        if(createScene){
            Assert.notNull(chartScene.getType(), "未设置场景类型");
            //新增专题
            if(StringUtil.isEmpty(chartScene.getId())){
                chartScene.setId(UUID.randomUUID().toString().replace("-", ""));
            }
            chartScene.setCreateTime(new Date());
            chartScene.setUserId(loginUserInfo.getUserId());
            if (StringUtil.isNotEmpty(chartScene.getPid()) ){
                ChartScene parent = chartSceneDao.selectByPrimaryKey(chartScene.getPid());
                Assert.notNull(parent, "父分类不存在！");
                // A group may sit under any parent, but a chart scene (non-group type) needs a
                // group as its parent.
                if(chartScene.getType() != ChartTypeEnum.Group.getValue() && parent.getType() != ChartTypeEnum.Group.getValue()){
                    throw new RuntimeException("图表场景只能存在分类下！");
                }
                // A parent with a null userId is treated as shared and accepted for any user;
                // otherwise it must belong to the caller.
                if(parent.getUserId() != null && !loginUserInfo.getUserId().equals(parent.getUserId())){
                    throw new RuntimeException("分类不属于当前用户！");
                }
            }else{
                // New rows always need a parent here, so root-level groups have to be created
                // through addSceneGroup.
                throw new RuntimeException("未指定场景分组");
            }
            //default公共用户
            if("gcloud".equals(loginUserInfo.getIdentitySource()) && loginUserHelper.isSystemAdmin(loginUserInfo)){
                chartScene.setIsPublic(true);
            }
            //检查重复
            checkSceneName(chartScene);
            //保存
            Integer order = chartSceneDao.queryMaxOrder(loginUserInfo.getUserId(), chartScene.getPid());
            if (order == null) {
                order = 0;
            }
            chartScene.setOrder(order + 1);
            chartSceneDao.insertSelective(chartScene);
        }else{
            if(existChart.getUserId() != null && !loginUserInfo.getUserId().equals(existChart.getUserId())){
                throw new RuntimeException("场景不属于当前用户！");
            }
            // Type and parent are taken from the stored row, so an update can't retype or move a
            // scene. Moving goes through moveChartScene.
            chartScene.setType(existChart.getType());
            chartScene.setPid(existChart.getPid());
            checkSceneName(chartScene);
            //编辑专题
            if(StringUtil.equals(chartScene.getConfig(),existChart.getConfig())) {
                addVersion = false;
            }
            // Carries only the editable fields (id, name, des, config, picture, labels); owner,
            // type, parent, order and create time are left unset in the update object.
            ChartScene updateChart = new ChartSceneDTO();
            updateChart.setId(chartScene.getId());
            updateChart.setName(chartScene.getName());
            updateChart.setDes(chartScene.getDes());
            updateChart.setConfig(chartScene.getConfig());
            updateChart.setPicture(chartScene.getPicture());
            updateChart.setLabels(chartScene.getLabels());
            chartSceneDao.updateByPrimaryKeySelective(updateChart);
        }
        // Groups get neither a version row nor a log entry.
        if(ChartTypeEnum.Group.getValue() != chartScene.getType()) {
            if (addVersion) {
                // A failed version insert is logged and swallowed, so the save still returns the
                // scene id.
                try {
                    //添加图表场景版本
                    ChartSceneVersion chartSceneVersion = new ChartSceneVersion();
                    chartSceneVersion.setId(UUID.randomUUID().toString().replace("-", ""));
                    chartSceneVersion.setSceneId(chartScene.getId());
                    chartSceneVersion.setConfig(chartScene.getConfig());
                    chartSceneVersion.setVersionTime(new Date());
                    chartSceneVersion.setClientIP(loginUserInfo.getRequestRemoteAddr());
                    chartSceneVersion.setUserName(loginUserInfo.getUserName());
                    chartSceneVersionDao.insert(chartSceneVersion);
                } catch (Exception e) {
                    //日志记录错误
                    log.error(chartScene.getId() + "保存场景版本失败", e);
                }
            }
            sysLogService.addLog(LogEventIdConstants.Event_Scene, "保存场景[" + chartScene.getName() + "]");
        }
        return chartScene.getId();
    }

    /**
     * Copies a chart scene into groupId under a unique name. The copy gets a new id, the caller as
     * owner and a fresh create time; its config goes through the material URL rewrite keyed on the
     * new id.
     */
    @Override
    public String copyScene(String sceneId, String groupId, String name) {
        Assert.isTrue(StringUtil.isNotEmpty(sceneId), "未设置源场景id");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(groupId), "未设置场景分组id");

        ChartScene sourceScene = chartSceneDao.selectByPrimaryKey(sceneId);
        Assert.notNull(sourceScene, "图表场景不存在！");
        // Rejects both null-typed rows and groups, so only chart scenes can be copied.
        Assert.isTrue(
                sourceScene.getType() != null && sourceScene.getType() != ChartTypeEnum.Group.getValue(),
                "图表场景分组不支持复制");

        ChartScene copyScene = new ChartScene();
        String newSceneId = UUID.randomUUID().toString().replace("-", "");
        copyScene.setId(newSceneId);
        copyScene.setName(buildNewSceneName(sourceScene.getName(), groupId, name));
        copyScene.setPid(groupId);
        copyScene.setType(sourceScene.getType());
        copyScene.setDes(sourceScene.getDes());
        copyScene.setConfig(chartSceneMaterialService.rewriteConfigMaterialUrls(
                1, newSceneId, sourceScene.getConfig()));
        copyScene.setPicture(sourceScene.getPicture());
        copyScene.setLabels(sourceScene.getLabels());
        // Going through saveScene applies the license, parent-group and ownership checks, order
        // assignment and the first version row to the copy.
        return saveScene(copyScene);
    }

    /**
     * Creates a chart scene in groupId from a stored template, using the same naming, id and
     * config rewriting steps as copyScene.
     */
    @Override
    public String createSceneFromTemplate(String templateId, String groupId, String name) {
        Assert.isTrue(StringUtil.isNotEmpty(templateId), "未设置源场景模板id");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(groupId), "未设置场景分组id");

        ChartSceneTemplate sourceTemplate = chartSceneTemplateDao.selectByPrimaryKey(templateId);
        Assert.notNull(sourceTemplate, "场景模板不存在！");
        // A null template type passes this check but is then rejected by saveScene's assertion on
        // the scene type.
        Assert.isTrue(
                sourceTemplate.getType() == null || sourceTemplate.getType() != ChartTypeEnum.Group.getValue(),
                "场景模板分组不支持创建场景");

        String newSceneId = UUID.randomUUID().toString().replace("-", "");
        ChartScene scene = new ChartScene();
        scene.setId(newSceneId);
        scene.setType(sourceTemplate.getType());
        scene.setName(buildNewSceneName(sourceTemplate.getName(), groupId, name));
        scene.setPid(groupId);
        scene.setDes(sourceTemplate.getDes());
        scene.setConfig(chartSceneMaterialService.rewriteConfigMaterialUrls(
                1, newSceneId, sourceTemplate.getConfig()));
        scene.setPicture(sourceTemplate.getPicture());
        scene.setLabels(sourceTemplate.getLabels());
        return saveScene(scene);
    }

    /**
     * Inserts a group, root level allowed, with order set to the caller's max sibling order plus
     * one. This method does not set userId, so the row keeps whatever userId the caller put in
     * chartScene.
     */
    @Override
    public String addSceneGroup(ChartScene chartScene, boolean allowNameDuplicate) {
        chartScene.setType(ChartTypeEnum.Group.getValue());
        chartScene.setCreateTime(new Date());
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        // When duplicates are allowed the name lookup is skipped entirely. The lookup runs before
        // pid is normalised below.
        if(!allowNameDuplicate){
            checkSceneName(chartScene);
        }
        if (StringUtil.isEmptyOrWhiteSpace(chartScene.getId())) {
            chartScene.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (StringUtil.isNotEmpty(chartScene.getPid())) {
            ChartScene parent = chartSceneDao.selectByPrimaryKey(chartScene.getPid());
            Assert.notNull(parent, "父分类不存在！");
        } else {
            // An empty pid is stored as null so the group is a root node, which is what tree and
            // listScene expect for roots.
            chartScene.setPid(null);
        }

        Integer order = chartSceneDao.queryMaxOrder(loginUserInfo.getUserId(), chartScene.getPid());
        if (order == null) {
            order = 0;
        }
        chartScene.setOrder(order + 1);
        chartSceneDao.insert(chartScene);
        return chartScene.getId();
    }

    /**
     * Deletes a chart scene, or a group together with everything beneath it, after the license and
     * ownership checks.
     */
    @Override
    public void deleteScene(String id) {
        chartLicenseChecker.check();
        ChartScene chartScene = chartSceneDao.selectByPrimaryKey(id);
        Assert.notNull(chartScene, "图表场景不存在！");
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        if(chartScene.getUserId() != null && !loginUserInfo.getUserId().equals(chartScene.getUserId())){
            throw new RuntimeException("场景不属于当前用户！");
        }
        if(chartScene.getType() == ChartTypeEnum.Group.getValue()){
            //获取所有的子节点
            List<ChartScene> allChartScenes = chartSceneDao.selectAll(loginUserInfo.getUserId());
            List<String> subNodeIdList = getSubSceneIdList(allChartScenes, id);
            List<String> materialOwnerIds = new ArrayList<>();
            // Only non-group descendants own materials; in the example, materials of A and B are
            // deleted before the rows.
            for (ChartScene scene : allChartScenes) {
                if (!subNodeIdList.contains(scene.getId()) || scene.getType() == null
                        || scene.getType() == ChartTypeEnum.Group.getValue()) {
                    continue;
                }
                materialOwnerIds.add(scene.getId());
            }
            if (!materialOwnerIds.isEmpty()) {
                chartSceneMaterialService.deleteByOwners(materialOwnerIds);
            }
            // The group's own id is added after the material pass, so the final delete removes A,
            // H, B and G together.
            subNodeIdList.add(id);
            chartSceneDao.deleteByIdList(subNodeIdList);
            sysLogService.addLog(LogEventIdConstants.Event_Scene, "删除场景分组[" + chartScene.getName() + "]");
        }else{
            chartSceneMaterialService.deleteByOwner(id);
            chartSceneDao.deleteByPrimaryKey(id);
            sysLogService.addLog(LogEventIdConstants.Event_Scene, "删除场景[" + chartScene.getName() + "]");
        }
    }

    /**
     * Moves a node under pid, where a null or blank pid means the root, and places it by order
     * among its new siblings. All siblings are then renumbered 1..n.
     */
    @Override
    public void moveChartScene(String id, String pid, Integer order) {
        chartLicenseChecker.check();
        if (id == null || order == null) {
            throw new RuntimeException("参数错误");
        }
        if (StringUtil.equals(id,pid)) {
            throw new RuntimeException("不允许移动到节点本身下");
        }
        ChartScene chartScene = chartSceneDao.selectByPrimaryKey(id);
        Assert.notNull(chartScene, "图表不存在，此次移动无效");
        // Only groups may live at the root.
        if(chartScene.getType() != ChartTypeEnum.Group.getValue() && StringUtil.isEmptyOrWhiteSpace(pid)){
            throw new RuntimeException("不允许移动到根节点下");
        }
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        if(chartScene.getUserId() != null && !loginUserInfo.getUserId().equals(chartScene.getUserId())){
            throw new RuntimeException("场景不属于当前用户！");
        }

        if (StringUtil.isEmptyOrWhiteSpace(pid)) {
            pid = null;
        }else{
            ChartScene parent = chartSceneDao.selectByPrimaryKey(pid);
            Assert.notNull(parent, "父分类不存在！");
            if(chartScene.getType() != ChartTypeEnum.Group.getValue() && parent.getType() != ChartTypeEnum.Group.getValue()){
                throw new RuntimeException("图表场景只能存在分类下！");
            }
            if(parent.getUserId() != null && !loginUserInfo.getUserId().equals(parent.getUserId())){
                throw new RuntimeException("分类不属于当前用户！");
            }
        }
        List<ChartScene> children;
        //父节点是否发生改变
        if (!StringUtil.equals(chartScene.getPid(), pid)) {
            List<ChartScene> allChartScenes = chartSceneDao.selectAll(loginUserInfo.getUserId());
            List<String> subNodeIdList = getSubSceneIdList(allChartScenes, chartScene.getId());
            if (subNodeIdList.contains(pid)) {
                throw new RuntimeException("不允许移动到子节点下");
            }
            chartScene.setPid(pid);
            checkSceneName(chartScene);
            //查询新父节点下的所有子节点，将当前节点加入到集合中
            //先将排序置为-1
            chartScene.setOrder(-1);
            chartSceneDao.updateOrderAndPid(chartScene.getId(), -1, pid);
            String finalPid = pid;
            // Siblings come from the snapshot loaded before the pid update, so the moved node,
            // which still has its old pid there, is not among them.
            children = ListUtil.findAll(allChartScenes, f -> StringUtil.equals(f.getPid(), finalPid));
        }else{
            children = chartSceneDao.selectByPid(loginUserInfo.getUserId(), pid);
            // When the parent is unchanged, the node is removed from its siblings so that it is
            // inserted exactly once below.
            children.removeIf(f->StringUtil.equals(f.getId(), id));
        }
        // order names the sibling to insert after. With sibling orders 1, 2 and 3 and order 2,
        // preIndex is 1 and the node goes to index 2, becoming number 3.
        int preIndex = -1;
        for (int i = 0; i < children.size(); i++) {
            if (order.equals(children.get(i).getOrder())) {
                preIndex = i;
                break;
            }
        }
        // An order that matches no sibling is used as a list index. For example, order 7 with
        // three siblings is clamped to 2 and the node is appended; order 0 or below leaves -1,
        // which puts the node first.
        if (preIndex == -1 && order > 0) {
            //不在对象列表中时,以order作为插入位置
            preIndex = order;
        }
        // With no siblings the clamp gives -1, so the node lands at index 0.
        if (preIndex >= children.size()) {
            preIndex = children.size() - 1;
        }
        //在preIndex后面插入当前对象
        children.add(preIndex + 1, chartScene);

        // Only rows whose position changed are written. A node that changed parent always gets
        // written because its order is -1.
        for (int i = 0; i < children.size(); i++) {
            ChartScene child = children.get(i);
            if (child.getOrder() != i + 1) {
                child.setOrder(i + 1);
                chartSceneDao.updateOrderByPrimaryKey(child.getId(), child.getOrder());
            }
        }
    }


    @Override
    public List<ChartSceneVersion> listChartSceneVersion(String sceneId) {
        // PageHelper limits the next query to its first page, so at most 100 versions come back,
        // in whatever order the DAO query uses.
        PageHelper.startPage(1,100);
        return chartSceneVersionDao.selectBySceneId(sceneId);
    }

    @Override
    public ChartSceneVersion getChartSceneVersion(String versionId) {
        return chartSceneVersionDao.selectByPrimaryKey(versionId);
    }

    /**
     * Looks up rows with the same name among the same user's groups or scenes under the same
     * parent. It throws only if a match has a different id, so saving a row under its current name
     * passes.
     */
    private void checkSceneName(ChartScene chartScene) {
        List<ChartScene> existCharts = chartSceneDao.selectByName(chartScene.getUserId(),
                chartScene.getName(), Objects.equals(ChartTypeEnum.Group.getValue(), chartScene.getType()),
                chartScene.getPid());
        if (existCharts.size() > 0 && ListUtil.exist(existCharts, c -> !c.getId().equals(chartScene.getId()))) {
            throw new RuntimeException("[" + chartScene.getName() + "]名称已存在！");
        }
    }

    /**
     * Uses targetName, falls back to sourceName, and then to a default name. It appends -(2), -(3)
     * and so on until no scene under groupId has that name. If "Sales" and "Sales-(2)" already
     * exist, the result is "Sales-(3)".
     */
    private String buildNewSceneName(String sourceName, String groupId, String targetName) {
        String baseName = targetName;
        if (StringUtil.isEmptyOrWhiteSpace(targetName)) {
            baseName = sourceName;
        }
        if (StringUtil.isEmptyOrWhiteSpace(baseName)) {
            baseName = "场景";
        }
        String copyName = baseName;
        int index = 2;
        // A null userId and a false group flag are passed, so the lookup is not limited to the
        // caller.
        while (!chartSceneDao.selectByName(null, copyName, false, groupId).isEmpty()) {
            copyName = String.format("%s-(%d)", baseName, index++);
        }
        return copyName;
    }

    /**
     * Builds the DTO subtree depth-first. Children are built before the node itself is tested, so
     * a node whose name doesn't match is still kept when a descendant matches. Config is cleared
     * on tree nodes.
     */
    private List<ChartSceneDTO> completeChildren(Map<String, List<ChartScene>> allChartScenes, String pId, String keyword, Boolean withDataScene, RefObject<Integer> sceneCount ){
        List<ChartSceneDTO> chartSceneDTOS = new ArrayList<>();
        List<ChartScene> subChartScenes = allChartScenes.get(pId == null? "" :pId);
        if (subChartScenes == null){
            return chartSceneDTOS;
        }
        for(ChartScene chart : subChartScenes){
            RefObject<Integer> subSceneCount = new RefObject<>(0);
            List<ChartSceneDTO> subScenes = completeChildren(allChartScenes, chart.getId(), keyword, withDataScene, subSceneCount);
            ChartSceneDTO sceneDTO = convertCharScene(chart);
            sceneDTO.setConfig(null);
            // The keyword matches a case-insensitive substring of the name or the exact id; any
            // surviving child also keeps the node.
            if(StringUtil.isEmpty(keyword) || sceneDTO.getName().toLowerCase().contains(keyword.toLowerCase()) ||
                    (sceneDTO.getId().equals(keyword)) || subScenes.size() > 0) {
                // Counts the data scenes in the kept subtree. For group G with charts A and B and
                // subgroup H holding chart C, H counts 1 and G counts 1 + 2 = 3.
                int sCount = subSceneCount.get() + (int) subScenes.stream().filter(s -> ChartTypeEnum.Group.getValue() != s.getType()).count();
                sceneCount.set(sceneCount.get() + sCount);
                //不包含数据场景时只保留分组
                if (!(Boolean.TRUE.equals(withDataScene))) {
                    subScenes = subScenes.stream().filter(s -> ChartTypeEnum.Group.getValue() == s.getType()).collect(Collectors.toList());
                }
                sceneDTO.setChildren(subScenes);
                sceneDTO.setSceneCount(sCount);
                chartSceneDTOS.add(sceneDTO);
            }
        }
        return chartSceneDTOS;
    }

    /**
     * Groups and null-typed rows are never returned but are descended into. The keyword filters
     * only chart scenes, and children of a chart scene are not visited.
     */
    private List<ChartSceneDTO> getAllDataScene(List<ChartScene> allChartScenes, String pId,  String keyword){
        List<ChartSceneDTO> childrenDTOS = new ArrayList<>();
        List<ChartScene> subChartScenes = ListUtil.findAll(allChartScenes, t->StringUtil.equals(pId, t.getPid()));
        for (ChartScene entity : subChartScenes) {
            if(entity.getType() == null || entity.getType() == ChartTypeEnum.Group.getValue()){
                childrenDTOS.addAll(getAllDataScene(allChartScenes, entity.getId(), keyword));
            } else if(StringUtil.isEmpty(keyword) || (entity.getName().toLowerCase().contains(keyword.toLowerCase())
                    || entity.getId().equals(keyword))) {
                childrenDTOS.add(convertCharScene(entity));
            }
        }
        return childrenDTOS;
    }

    /**
     * Collects all descendant ids depth-first, with each child listed before its own subtree; id
     * must not be null.
     */
    private List<String> getSubSceneIdList(List<ChartScene> allChartScenes, String id) {
        List<ChartScene> children = ListUtil.findAll(allChartScenes, f -> id.equals(f.getPid()));
        List<String> result = new ArrayList<>();
        children.forEach(child -> {
            result.add(child.getId());
            result.addAll(getSubSceneIdList(allChartScenes, child.getId()));
        });
        return result;
    }

    /**
     * BeanUtils.copyProperties copies properties with matching names and compatible types; nested
     * objects are shared, not cloned.
     */
    private ChartSceneDTO convertCharScene(ChartScene chartScene){
        ChartSceneDTO dto = new ChartSceneDTO();
        BeanUtils.copyProperties(chartScene, dto);
        return dto;
    }
}
