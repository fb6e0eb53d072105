/*
 * Spring service that manages scene templates: listing and reading them, saving them with a
 * history of config versions, creating them by copying a template or a scene, and deleting them
 * along with their materials. saveTemplate is the hub. copyTemplate and createTemplateFromScene
 * first generate the new id, rewrite material URLs in the config for that id and pick a unique
 * name, then hand the result to saveTemplate. The class-level transaction rolls back database
 * writes when any exception leaves a public method. The current user is read from the servlet
 * request bound to the calling thread.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.garralin.adf.dms.charts.check.ChartLicenseChecker;
import com.garralin.adf.dms.charts.dao.ChartSceneDao;
import com.garralin.adf.dms.charts.dao.ChartSceneTemplateDao;
import com.garralin.adf.dms.charts.dao.ChartSceneVersionDao;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.dto.LogEventIdConstants;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;
import com.garralin.adf.dms.charts.entity.ChartSceneVersion;
import com.garralin.adf.dms.charts.service.ChartSceneMaterialService;
import com.garralin.adf.dms.charts.service.ChartSceneTemplateService;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.component.LoginUserHelper;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.SysLogService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Transactional(rollbackFor = Exception.class)
@Primary
@Service
public class ChartSceneTemplateServiceImpl implements ChartSceneTemplateService {
    private static final Logger log = LoggerFactory.getLogger(ChartSceneTemplateServiceImpl.class);

    @Resource
    private ChartSceneDao chartSceneDao;
    @Resource
    private ChartSceneTemplateDao chartSceneTemplateDao;
    @Resource
    private ChartSceneVersionDao chartSceneVersionDao;
    @Resource
    private ChartLicenseChecker chartLicenseChecker;
    @Resource
    private LoginUserHelper loginUserHelper;
    @Resource
    private SysLogService sysLogService;
    @Resource
    private ChartSceneMaterialService chartSceneMaterialService;

    @Override
    public List<ChartSceneTemplate> listTemplate(String keyword) {
        // Config is cleared on every row, so listings never carry the config body whatever the
        // query returns; callers fetch it separately with getTemplateConfig.
        List<ChartSceneTemplate> templates = chartSceneTemplateDao.selectAllWithoutConfig(null, keyword);
        templates.forEach(t -> t.setConfig(null));
        return templates;
    }

    @Override
    public ChartSceneTemplate getTemplateDetail(String id) {
        // There is no existence check here, unlike getTemplateConfig, which asserts the template
        // exists before reading its config.
        return chartSceneTemplateDao.selectByPrimaryKey(id);
    }

    @Override
    public String getTemplateConfig(String id) {
        ChartSceneTemplate template = chartSceneTemplateDao.selectByPrimaryKey(id);
        Assert.notNull(template, "场景模板不存在！");
        return template.getConfig();
    }

    @Override
    public String saveTemplate(ChartSceneTemplate template) {
        // Spring's Assert throws IllegalArgumentException with the given message, which also rolls
        // back the transaction.
        chartLicenseChecker.check();
        Assert.notNull(template, "模板不能为空！");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(template.getName()), "请设置模板名称！");

        LoginUserInfo loginUserInfo = getCurrentUser();
        // Holds the config to snapshot as a version; on update it may be replaced by the stored
        // config further down.
        String update_version_config = template.getConfig();
        boolean insertVersion = true;
        ChartSceneTemplate originTemplate = null;
        // Empty id means insert. A known id means update. An unknown id is treated as an insert
        // that keeps its preset id, which is how copyTemplate and createTemplateFromScene pass
        // their 32-character ids (a 36-character UUID with its 4 dashes removed).
        boolean insert = StringUtil.isEmpty(template.getId());
        if (!insert) {
            originTemplate = chartSceneTemplateDao.selectByPrimaryKey(template.getId());
            if (originTemplate == null) {
                // an unknown id is accepted as a preset id for a new template only if it has the generated length
                Assert.isTrue(template.getId().length() == 32, "场景模板不存在！");
                insert = true;
            }
        }

        if (insert) {//新增
            // Only blank ids are generated here; a preset id that passed the length check is kept.
            if (StringUtil.isEmpty(template.getId())) {
                template.setId(UUID.randomUUID().toString().replace("-", ""));
            }
            template.setCreateTime(new Date());
            // Owner and creator come from the current request's user, and checkTemplateName uses
            // that owner to scope name uniqueness.
            template.setUserId(loginUserInfo.getUserId());
            template.setCreator(loginUserInfo.getUserName());
            checkTemplateName(template);
            chartSceneTemplateDao.insertSelective(template);
            sysLogService.addLog(LogEventIdConstants.Event_Scene, "新增场景模板[" + template.getName() + "]");
        } else {//修改
            // Only the editable fields are copied, so the creation time and creator on the
            // incoming object are not passed to the update. The owner is taken from the stored
            // row, so the name check runs within the owner's templates, not the editor's.
            ChartSceneTemplate copyTemplate = new ChartSceneTemplate();
            copyTemplate.setId(template.getId());
            copyTemplate.setName(template.getName());
            copyTemplate.setType(template.getType());
            copyTemplate.setDes(template.getDes());
            copyTemplate.setPicture(template.getPicture());
            copyTemplate.setLabels(template.getLabels());
            copyTemplate.setConfig(template.getConfig());
            copyTemplate.setUserId(originTemplate.getUserId());
            checkTemplateName(copyTemplate);
            chartSceneTemplateDao.updateByPrimaryKeySelective(copyTemplate);

            // A null config means "not changed". The stored config then becomes the snapshot
            // candidate, the comparison below finds them equal, and no version is written.
            if (template.getConfig() == null) {
                update_version_config = originTemplate.getConfig();
            }

            if (StringUtil.equals(update_version_config, originTemplate.getConfig())) {
                insertVersion = false;
            }
            sysLogService.addLog(LogEventIdConstants.Event_Scene, "修改场景模板[" + template.getName() + "]");
        }

        //存模板版本表
        if (insertVersion) {
            // Every insert records a version, even when its config is null; an update records one
            // only when the config differs from the stored one.
            saveTemplateVersion(template.getId(), update_version_config, loginUserInfo);
        }

        return template.getId();
    }

    @Override
    public String copyTemplate(String templateId, String templateName) {
        Assert.isTrue(StringUtil.isNotEmpty(templateId), "未设置源场景模板id");
        ChartSceneTemplate srcTemplate = chartSceneTemplateDao.selectByPrimaryKey(templateId);
        Assert.notNull(srcTemplate, "场景模板不存在！");
        // A null type is allowed here, whereas createTemplateFromScene requires the scene to have
        // a type.
        Assert.isTrue(srcTemplate.getType() == null || srcTemplate.getType() != ChartTypeEnum.Group.getValue(),
                "场景模板分组不支持复制");

        // The id is created before saving so that material URLs in the config can be rewritten for
        // the new owner; saveTemplate then sees an unknown 32-character id and inserts with it.
        String newTemplateId = UUID.randomUUID().toString().replace("-", "");
        ChartSceneTemplate chartSceneTemplate = new ChartSceneTemplate();
        chartSceneTemplate.setId(newTemplateId);
        chartSceneTemplate.setName(buildNewTemplateName(srcTemplate.getName(), templateName));
        chartSceneTemplate.setType(srcTemplate.getType());
        chartSceneTemplate.setDes(srcTemplate.getDes());
        chartSceneTemplate.setConfig(chartSceneMaterialService.rewriteConfigMaterialUrls(2, newTemplateId, srcTemplate.getConfig()));
        chartSceneTemplate.setPicture(srcTemplate.getPicture());
        chartSceneTemplate.setLabels(srcTemplate.getLabels());
        // Going through saveTemplate applies the license check, per-user name check, operation log
        // and first version snapshot.
        return saveTemplate(chartSceneTemplate);
    }

    @Override
    public String createTemplateFromScene(String sceneId, String sceneConfig, String templateName) {
        Assert.isTrue(StringUtil.isNotEmpty(sceneId), "未设置源场景id");
        // The config comes from the caller rather than from the stored scene; only name,
        // description, type, picture and labels are read from the scene row.
        Assert.isTrue(StringUtil.isNotEmpty(sceneConfig), "未设置场景配置");
        ChartScene srcScene = chartSceneDao.selectByPrimaryKey(sceneId);
        Assert.notNull(srcScene, "图表场景不存在！");
        Assert.isTrue(srcScene.getType() != null && srcScene.getType() != ChartTypeEnum.Group.getValue(),
                "图表场景分组不支持创建模板");

        String newTemplateId = UUID.randomUUID().toString().replace("-", "");
        ChartSceneTemplate chartSceneTemplate = new ChartSceneTemplate();
        chartSceneTemplate.setId(newTemplateId);
        chartSceneTemplate.setName(buildNewTemplateName(srcScene.getName(), templateName));
        chartSceneTemplate.setDes(srcScene.getDes());
        chartSceneTemplate.setType(srcScene.getType());
        chartSceneTemplate.setConfig(chartSceneMaterialService.rewriteConfigMaterialUrls(2, newTemplateId, sceneConfig));
        chartSceneTemplate.setPicture(srcScene.getPicture());
        chartSceneTemplate.setLabels(srcScene.getLabels());
        return saveTemplate(chartSceneTemplate);
    }

    @Override
    public void deleteTemplate(String ids) {
        chartLicenseChecker.check();
        // Every listed id must exist, otherwise nothing is deleted; an empty or blank string fails
        // the first assertion.
        List<String> idList = parseIds(ids);
        Assert.isTrue(idList.size() > 0, "场景模板不存在！");
        List<ChartSceneTemplate> templates = chartSceneTemplateDao.selectByIds(idList);
        Assert.isTrue(templates.size() == idList.size(), "场景模板不存在！");

        // Materials owned by the templates are removed first, in the same transaction as the
        // template rows.
        chartSceneMaterialService.deleteByOwners(idList);
        chartSceneTemplateDao.deleteByIdList(idList);
        sysLogService.addLog(LogEventIdConstants.Event_Scene, "删除场景模板[" + templates.stream().map(ChartSceneTemplate::getName).collect(Collectors.joining(",")) + "]");
    }

    private void checkTemplateName(ChartSceneTemplate existTemplate) {
        List<ChartSceneTemplate> exist = chartSceneTemplateDao.selectByName(existTemplate.getUserId(), existTemplate.getName());
        // The template's own id is excluded, so saving an existing template without renaming it
        // passes.
        if (ListUtil.exist(exist, t -> !t.getId().equals(existTemplate.getId()))) {
            throw new RuntimeException("[" + existTemplate.getName() + "]名称已存在！");
        }
    }

    /**
     * Versions share the scene version table, with the template id stored as the scene id.
     */
    private void saveTemplateVersion(String templateId, String config, LoginUserInfo loginUserInfo) {
        try {
            ChartSceneVersion chartSceneVersion = new ChartSceneVersion();
            chartSceneVersion.setId(UUID.randomUUID().toString().replace("-", ""));
            chartSceneVersion.setSceneId(templateId);
            chartSceneVersion.setConfig(config);
            chartSceneVersion.setVersionTime(new Date());
            // The client address and user name come from the login info of the request that
            // triggered the save.
            chartSceneVersion.setClientIP(loginUserInfo.getRequestRemoteAddr());
            chartSceneVersion.setUserName(loginUserInfo.getUserName());
            chartSceneVersionDao.insert(chartSceneVersion);
        } catch (Exception e) {
            // 版本保存失败不影响主流程，只记录错误日志
            log.error(templateId + "保存模板版本失败", e);
        }
    }

    private List<String> parseIds(String ids) {
        if (StringUtil.isEmptyOrWhiteSpace(ids)) {
            return Collections.emptyList();
        }
        // For example " a , ,b" gives [a, b]: parts are trimmed and empty ones dropped.
        return Arrays.stream(ids.split(",")).map(String::trim).filter(StringUtil::isNotEmpty).collect(Collectors.toList());
    }

    private LoginUserInfo getCurrentUser() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so saveTemplate cannot run outside a web request.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
    }

    /**
     * The caller's name wins, then the source name, then a fixed default. If "Sales" and
     * "Sales-(2)" already exist, the loop tries "Sales-(2)" and returns "Sales-(3)".
     */
    private String buildNewTemplateName(String sourceName, String targetName) {
        String baseName = targetName;
        if (StringUtil.isEmptyOrWhiteSpace(targetName)) {
            baseName = sourceName;
        }
        if (StringUtil.isEmptyOrWhiteSpace(baseName)) {
            baseName = "场景模板";
        }

        String newName = baseName;
        int index = 2;
        // The lookup passes a null user id rather than the owner's id, and it runs one query per
        // candidate name until a free one is found.
        while (!chartSceneTemplateDao.selectByName(null, newName).isEmpty()) {
            newName = String.format("%s-(%d)", baseName, index++);
        }
        return newName;
    }
}
