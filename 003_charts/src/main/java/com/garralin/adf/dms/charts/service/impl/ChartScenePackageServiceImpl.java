/*
 * Exports chart scenes and scene templates either as their raw config JSON or as a zip package,
 * and imports them back from either form. A package holds meta.json, the serialized
 * ChartScenePackageDTO with the scene or template and its lists of referenced materials, followed
 * by material files under scene-materials/ or library-materials/. Export scans the config text
 * with two regexes for material URLs, looks up each id and streams each material's content into
 * the zip. Import unpacks every other entry into a temporary directory and exposes those files
 * through ChartMaterialSource objects. The material service then rewrites the config URLs for the
 * new owner id, the record is saved and the directory is deleted.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.alibaba.fastjson2.JSON;
import com.garralin.adf.dms.charts.dao.ChartSceneDao;
import com.garralin.adf.dms.charts.dao.ChartSceneTemplateDao;
import com.garralin.adf.dms.charts.dto.ChartSceneMaterialDTO;
import com.garralin.adf.dms.charts.dto.ChartScenePackageDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;
import com.garralin.adf.dms.charts.service.ChartMaterialSource;
import com.garralin.adf.dms.charts.service.ChartSceneMaterialService;
import com.garralin.adf.dms.charts.service.ChartScenePackageService;
import com.garralin.adf.dms.charts.service.ChartSceneService;
import com.garralin.adf.dms.charts.service.ChartSceneTemplateService;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.material.MaterialDTO;
import com.garralin.adf.dms.config.service.MaterialService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every public method runs in one transaction, and any Exception thrown out of it, checked ones
 * included, marks that transaction for rollback.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class ChartScenePackageServiceImpl implements ChartScenePackageService {

    private static final Logger log = LoggerFactory.getLogger(ChartScenePackageServiceImpl.class);

    /**
     * Exact zip entry name of the package metadata; import matches it only at the archive root, so
     * a nested "x/meta.json" is unpacked as an ordinary file.
     */
    private static final String CONFIG_ENTRY = "meta.json";
    /**
     * Either value, compared case-insensitively, switches export to a plain config download; any
     * other value, null included, builds a zip package.
     */
    private static final String JSON_EXPORT_TYPE = "json";
    private static final String CONFIG_EXPORT_TYPE = "config";
    /**
     * Owner kind passed first to rewriteConfigMaterialUrls together with the scene or template id;
     * scene imports use 1 and template imports use 2.
     */
    private static final Integer OWNER_SCENE = 1;
    private static final Integer OWNER_TEMPLATE = 2;
    /**
     * Zip folder prefixes for material entries; writePackageMaterialEntries writes an entry only
     * if its name starts with the prefix that matches its list.
     */
    private static final String SCENE_MATERIALS_DIR = "scene-materials/";
    private static final String LIBRARY_MATERIALS_DIR = "library-materials/";
    /**
     * Matches a quoted string beginning /chart/scene/material/, where each separator is "/" or the
     * JSON-escaped "\/"; group 1 is the material id up to the first /, \, ?, #, quote, whitespace
     * or angle bracket, and the rest up to the closing quote is ignored. Example:
     * "\/chart\/scene\/material\/ab12?x=1" yields ab12.
     */
    private static final Pattern INTERNAL_MATERIAL_PATTERN = Pattern.compile(
            "\"(?:/|\\\\/)chart(?:/|\\\\/)scene(?:/|\\\\/)material(?:/|\\\\/)([^/\\\\?#\"'\\s<>]+)[^\"]*\""
    );
    /**
     * Matches a quoted string that starts with /material/, with "/", JSON-escaped "\/" or a single
     * backslash as separator. Group 1 is the material id, which ends at the first /, \, ?, #, quote, whitespace
     * or angle bracket; any rest up to the closing quote is allowed. The lookbehind rejects a
     * quote directly preceded by chart/scene.
     */
    private static final Pattern LIBRARY_MATERIAL_PATTERN = Pattern.compile(
            "(?<!chart(?:/|\\\\/|\\\\)scene)\"(?:/|\\\\/|\\\\)material(?:/|\\\\/|\\\\)([^/\\\\?#\"'\\s<>]+)[^\"]*\""
    );

    @Resource
    private ChartSceneDao chartSceneDao;
    @Resource
    private ChartSceneService chartSceneService;
    @Resource
    private ChartSceneTemplateDao chartSceneTemplateDao;
    @Resource
    private ChartSceneTemplateService chartSceneTemplateService;
    @Resource
    private ChartSceneMaterialService chartSceneMaterialService;
    @Resource
    private MaterialService materialService;

    /**
     * Rejects blank ids, unknown scenes, group rows and scenes with a null type before any
     * response output is written.
     */
    @Override
    public void exportScene(String sceneId, String exportType, HttpServletRequest request, HttpServletResponse response) {
        Assert.isTrue(StringUtil.isNotEmpty(sceneId), "未设置场景id");
        ChartScene scene = chartSceneDao.selectByPrimaryKey(sceneId);
        Assert.notNull(scene, "图表场景不存在！");
        Assert.isTrue(scene.getType() != null && scene.getType() != ChartTypeEnum.Group.getValue(), "图表场景分组不支持导出");
        // JSON export sends the stored config text unchanged and requires it to be non-empty;
        // package export does not check for an empty config.
        if (isJsonExport(exportType)) {
            Assert.isTrue(StringUtil.isNotEmpty(scene.getConfig()), "场景配置为空");
            downloadConfigJson(scene.getName(), scene.getConfig(), request, response);
            return;
        }
        doExport(scene.getName(), scene, null, scene.getConfig(), request, response);
    }

    @Override
    public String importScene(String sceneId, String groupId, String name, MultipartFile file) {
        // At least one of sceneId and groupId must be non-blank; groupId becomes the saved scene's
        // pid, and a given sceneId is used as the saved id instead of a generated one.
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(sceneId) || !StringUtil.isEmptyOrWhiteSpace(groupId), "未设置场景分组id");
        Assert.notNull(file, "场景包不能为空");
        Assert.isTrue(!file.isEmpty(), "场景包不能为空");
        // The name is settled first; a file whose original name ends in .json (any case) is
        // imported as raw config, and anything else is read as a zip package.
        String importName = resolveSceneName(name, groupId, file);
        if (isJsonFile(file)) {
            return importSceneFromJson(sceneId, groupId, importName, readConfigJson(file, "场景配置"));
        }
        return importSceneFromPackage(sceneId, groupId, importName, file);
    }

    @Override
    public void exportTemplate(String templateId, String exportType, HttpServletRequest request, HttpServletResponse response) {
        ChartSceneTemplate template = chartSceneTemplateService.getTemplateDetail(templateId);
        Assert.notNull(template, "场景模板不存在！");
        // Unlike scene export, a template with a null type passes this check; only a type equal to
        // the group value is refused.
        Assert.isTrue(template.getType() == null || template.getType() != ChartTypeEnum.Group.getValue(), "场景模板分组不支持导出");
        if (isJsonExport(exportType)) {
            Assert.isTrue(StringUtil.isNotEmpty(template.getConfig()), "场景模板配置为空");
            downloadConfigJson(template.getName(), template.getConfig(), request, response);
            return;
        }
        doExport(template.getName(), null, template, template.getConfig(), request, response);
    }

    @Override
    public String importTemplate(String templateId, String name, MultipartFile file) {
        Assert.notNull(file, "场景模板包不能为空");
        Assert.isTrue(!file.isEmpty(), "场景模板包不能为空");
        String importName = resolveTemplateName(name, file);
        if (isJsonFile(file)) {
            return importTemplateFromJson(templateId, importName, readConfigJson(file, "场景模板配置"));
        }
        return importTemplateFromPackage(templateId, importName, file);
    }

    private void doExport(String baseName, ChartScene scene, ChartSceneTemplate template, String config,
                          HttpServletRequest request, HttpServletResponse response) {
        // The package file name always ends in .gscene; see normalizeFileName.
        ChartScenePackageDTO dto = buildPackageDTO(scene, template, config);
        writePackageZip(normalizeFileName(baseName), dto, request, response);
    }

    private ChartScenePackageDTO buildPackageDTO(ChartScene scene, ChartSceneTemplate template, String config) {
        ChartScenePackageDTO dto = new ChartScenePackageDTO();
        Set<String> internalMaterialIds = new LinkedHashSet<>();
        Set<String> libraryMaterialIds = new LinkedHashSet<>();
        collectMaterialIds(config, internalMaterialIds, libraryMaterialIds);
        // An id found by both patterns is kept only as a scene material, so its content is packed
        // once, from chartSceneMaterialService. Example: if the config holds both a
        // /chart/scene/material/ab12 URL and "/material/ab12", ab12 appears only under
        // scene-materials/.
        libraryMaterialIds.removeAll(internalMaterialIds);
        List<ChartScenePackageDTO.MaterialItem> sceneMaterials = new ArrayList<>();
        for (String materialId : internalMaterialIds) {
            ChartSceneMaterialDTO materialDTO = chartSceneMaterialService.getMaterialItem(materialId);
            // Ids with no scene material record are dropped silently; the config text still
            // contains their URLs.
            if (materialDTO != null) {
                ChartScenePackageDTO.MaterialItem item = toMaterialItem(materialDTO);
                // The entry name is the folder prefix, the id and the extension: id ab12 named
                // logo.png gives scene-materials/ab12.png. Import later finds the file through
                // this same stored name.
                item.setEntryName(SCENE_MATERIALS_DIR + item.getId() + getPackageExtension(item));
                sceneMaterials.add(item);
            }
        }
        dto.setSceneMaterials(sceneMaterials);
        List<ChartScenePackageDTO.MaterialItem> libraryMaterials = new ArrayList<>();
        for (String materialId : libraryMaterialIds) {
            MaterialDTO materialDTO = getLibraryMaterialItem(materialId);
            if (materialDTO != null) {
                ChartScenePackageDTO.MaterialItem item = toMaterialItem(materialDTO);
                item.setEntryName(LIBRARY_MATERIALS_DIR + item.getId() + getPackageExtension(item));
                libraryMaterials.add(item);
            }
        }
        dto.setLibraryMaterials(libraryMaterials);
        // Callers pass exactly one of scene and template; the copy of that record goes into
        // meta.json next to the material lists.
        if (scene != null) {
            ChartScene s = new ChartScene();
            BeanUtils.copyProperties(scene, s);
            dto.setScene(s);
        }
        if (template != null) {
            ChartSceneTemplate t = new ChartSceneTemplate();
            BeanUtils.copyProperties(template, t);
            dto.setTemplate(t);
        }
        return dto;
    }

    private void writePackageZip(String fileName, ChartScenePackageDTO dto, HttpServletRequest request, HttpServletResponse response) {
        try {
            // resetBuffer drops anything buffered but not yet sent; the download headers must be
            // set before getOutputStream is taken and the first byte is written.
            response.resetBuffer();
            DownloadUtil.setDownloadFileName(fileName, request, response);
            // Exposing Content-disposition lets cross-origin browser scripts read the download
            // file name from the response.
            response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");
            try (ZipOutputStream out = new ZipOutputStream(response.getOutputStream())) {
                // meta.json is written first and carries every material's entryName; material
                // entries follow, scene list before library list. A material whose content cannot
                // be opened stays listed in meta.json but has no entry.
                out.putNextEntry(new ZipEntry(CONFIG_ENTRY));
                out.write(JSON.toJSONString(dto).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
                writePackageMaterialEntries(out, dto.getSceneMaterials(), true);
                writePackageMaterialEntries(out, dto.getLibraryMaterials(), false);
                // finish writes the zip central directory; closing the zip at the end of the try
                // also closes the servlet output stream.
                out.finish();
            }
        } catch (Exception e) {
            throw new RuntimeException("场景包导出失败：" + e.getMessage(), e);
        }
    }

    /**
     * JSON import always creates a full-type scene from the config text alone; with no packaged
     * files, the four-argument rewrite is called without material sources.
     */
    private String importSceneFromJson(String sceneId, String groupId, String name, String config) {
        ChartScene scene = new ChartScene();
        scene.setType(ChartTypeEnum.Full.getValue());
        scene.setName(name);
        // The id must exist before rewriteConfigMaterialUrls, which receives it as the owner; a
        // generated id is a UUID with its dashes removed, 32 hex characters.
        if (StringUtil.isEmptyOrWhiteSpace(sceneId)) {
            sceneId = UUID.randomUUID().toString().replace("-", "");
        }
        String newConfig = chartSceneMaterialService.rewriteConfigMaterialUrls(OWNER_SCENE, sceneId, config);
        scene.setConfig(newConfig);
        scene.setId(sceneId);
        scene.setPid(groupId);
        chartSceneService.saveScene(scene);
        // Returns the rewritten config, not the uploaded text.
        return newConfig;
    }

    /**
     * Same steps as importSceneFromJson, applied to a template, which has no pid.
     */
    private String importTemplateFromJson(String templateId, String name, String config) {
        ChartSceneTemplate template = new ChartSceneTemplate();
        template.setType(ChartTypeEnum.Full.getValue());
        template.setName(name);
        if (StringUtil.isEmptyOrWhiteSpace(templateId)) {
            templateId = UUID.randomUUID().toString().replace("-", "");
        }
        String newConfig = chartSceneMaterialService.rewriteConfigMaterialUrls(OWNER_TEMPLATE, templateId, config);
        template.setConfig(newConfig);
        template.setId(templateId);
        chartSceneTemplateService.saveTemplate(template);
        return newConfig;
    }

    private String importSceneFromPackage(String sceneId, String groupId, String name, MultipartFile file) {
        // The temp dir is created before the try and removed in finally, so it is deleted whether
        // unpacking, rewriting or saving fails.
        File tempDir = createTempDirectory("场景包");
        try {
            ChartScenePackageDTO dto = extractImportPackage(file, tempDir.toPath(), "场景包");
            ChartScene scene = extractScene(dto);
            Assert.notNull(scene, "场景包缺少场景或模板配置");
            // Name, id and pid from the request replace the ones stored in meta.json; the
            // remaining copied fields, such as type, are kept as packaged, and config is replaced
            // by the rewritten text.
            scene.setName(name);
            if (StringUtil.isEmptyOrWhiteSpace(sceneId)) {
                sceneId = UUID.randomUUID().toString().replace("-", "");
            }
            // Sources open files lazily from tempDir, so rewriteConfigMaterialUrls must read them
            // before the finally block deletes the directory; a source is null when its list is
            // empty.
            ChartMaterialSource internalSource = createMaterialSource(dto.getSceneMaterials(), tempDir);
            ChartMaterialSource librarySource = createMaterialSource(dto.getLibraryMaterials(), tempDir);
            String config = chartSceneMaterialService.rewriteConfigMaterialUrls(OWNER_SCENE, sceneId, scene.getConfig(), internalSource, librarySource);
            scene.setConfig(config);
            scene.setId(sceneId);
            scene.setPid(groupId);
            chartSceneService.saveScene(scene);
            return config;
        } finally {
            deleteTempDirectory(tempDir);
        }
    }

    /**
     * Mirrors importSceneFromPackage; through extractTemplate a scene package is accepted as well.
     */
    private String importTemplateFromPackage(String templateId, String name, MultipartFile file) {
        File tempDir = createTempDirectory("场景模板包");
        try {
            ChartScenePackageDTO dto = extractImportPackage(file, tempDir.toPath(), "场景模板包");
            ChartSceneTemplate template = extractTemplate(dto);
            Assert.notNull(template, "场景模板包缺少模板或场景配置");
            template.setName(name);
            if (StringUtil.isEmptyOrWhiteSpace(templateId)) {
                templateId = UUID.randomUUID().toString().replace("-", "");
            }
            ChartMaterialSource internalSource = createMaterialSource(dto.getSceneMaterials(), tempDir);
            ChartMaterialSource librarySource = createMaterialSource(dto.getLibraryMaterials(), tempDir);
            String config = chartSceneMaterialService.rewriteConfigMaterialUrls(
                    OWNER_TEMPLATE, templateId, template.getConfig(), internalSource, librarySource);
            template.setConfig(config);
            template.setId(templateId);
            chartSceneTemplateService.saveTemplate(template);
            return config;
        } finally {
            deleteTempDirectory(tempDir);
        }
    }

    /**
     * Prefers the packaged scene; a template-only package becomes a scene by copying matching
     * properties, with a null type defaulting to Full.
     */
    private ChartScene extractScene(ChartScenePackageDTO dto) {
        if (dto.getScene() != null) {
            return dto.getScene();
        }
        if (dto.getTemplate() != null) {
            ChartScene s = new ChartScene();
            BeanUtils.copyProperties(dto.getTemplate(), s);
            if (s.getType() == null) {
                s.setType(ChartTypeEnum.Full.getValue());
            }
            return s;
        }
        return null;
    }

    /**
     * Reverse of extractScene; a copied scene keeps its type as is with no default, and null is
     * returned when meta.json holds neither record.
     */
    private ChartSceneTemplate extractTemplate(ChartScenePackageDTO dto) {
        if (dto.getTemplate() != null) {
            return dto.getTemplate();
        }
        if (dto.getScene() != null) {
            ChartSceneTemplate t = new ChartSceneTemplate();
            BeanUtils.copyProperties(dto.getScene(), t);
            return t;
        }
        return null;
    }

    /**
     * Both patterns run over the raw config text, not parsed JSON, so a matching URL inside any
     * string value is found.
     */
    private void collectMaterialIds(String config, Set<String> internalMaterialIds, Set<String> libraryMaterialIds) {
        if (StringUtil.isEmptyOrWhiteSpace(config)) {
            return;
        }
        collectMaterialIdsFromText(config, INTERNAL_MATERIAL_PATTERN, internalMaterialIds);
        collectMaterialIdsFromText(config, LIBRARY_MATERIAL_PATTERN, libraryMaterialIds);
    }

    /**
     * Ids go into a set, so repeats are kept once, in first-seen order.
     */
    private void collectMaterialIdsFromText(String text, Pattern pattern, Set<String> result) {
        if (StringUtil.isEmptyOrWhiteSpace(text)) {
            return;
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
    }

    private boolean isJsonExport(String exportType) {
        return JSON_EXPORT_TYPE.equalsIgnoreCase(exportType) || CONFIG_EXPORT_TYPE.equalsIgnoreCase(exportType);
    }

    /**
     * Sends the config as UTF-8 bytes with their exact length under a .json file name.
     */
    private void downloadConfigJson(String name, String config, HttpServletRequest request, HttpServletResponse response) {
        byte[] bytes = config.getBytes(StandardCharsets.UTF_8);
        DownloadUtil.downloadFile(new ByteArrayInputStream(bytes), bytes.length, normalizeJsonFileName(name), request, response);
    }

    private boolean isJsonFile(MultipartFile file) {
        // Chooses the format from the original file name only, without inspecting content;
        // FileUtil.getExtension is compared with ".json", so its result includes the dot.
        return ".json".equalsIgnoreCase(FileUtil.getExtension(file.getOriginalFilename()));
    }

    private String readConfigJson(MultipartFile file, String label) {
        try {
            String config = new String(file.getBytes(), StandardCharsets.UTF_8);
            // Drops a leading byte-order mark, which some editors add to UTF-8 files and which
            // would otherwise stay as an extra first character of the stored config.
            if (config.startsWith("\uFEFF")) {
                config = config.substring(1);
            }
            // Parsed only to reject invalid JSON; the returned text is the original string, not a
            // reserialized one.
            JSON.parse(config);
            return config;
        } catch (Exception e) {
            // Read and parse errors alike become a RuntimeException prefixed by the label.
            throw new RuntimeException(label + "读取失败：" + e.getMessage(), e);
        }
    }

    /**
     * Replaces characters that are invalid in Windows file names with underscores and ensures a
     * .gscene suffix. Null gives chart-scene.gscene, "Sales: Q1" gives "Sales_ Q1.gscene",
     * "a.GSCENE" stays as is, and ".gscene" alone gives chart-scene.gscene.
     */
    private String normalizeFileName(String name) {
        String safe = StringUtil.isEmptyOrWhiteSpace(name) ? "chart-scene" : name;
        safe = safe.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (StringUtil.isEmptyOrWhiteSpace(safe) || ".gscene".equalsIgnoreCase(safe)) {
            return "chart-scene.gscene";
        }
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".gscene")) {
            safe = safe + ".gscene";
        }
        return safe;
    }

    /**
     * Same rules with config as the default and .json as the suffix: "a/b" gives "a_b.json".
     */
    private String normalizeJsonFileName(String name) {
        String safe = StringUtil.isEmptyOrWhiteSpace(name) ? "config" : name;
        safe = safe.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (StringUtil.isEmptyOrWhiteSpace(safe) || ".json".equalsIgnoreCase(safe)) {
            return "config.json";
        }
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".json")) {
            safe = safe + ".json";
        }
        return safe;
    }

    /**
     * 解析场景导入名称。手工输入名称优先；未输入时沿用文件名，重名追加 -(n)。
     */
    private String resolveSceneName(String name, String groupId, MultipartFile file) {
        if (!StringUtil.isEmptyOrWhiteSpace(name)) {
            return name;
        }
        String fileName = file == null ? null : file.getOriginalFilename();
        String importName = FileUtil.getFileNameWithoutExtension(fileName);
        String targetName = StringUtil.isEmptyOrWhiteSpace(importName) ? "场景" : importName;
        String copyName = targetName;
        // Numbering starts at 2 and the DAO is queried once per candidate: if "sales" and
        // "sales-(2)" exist in the group, the result is "sales-(3)". The search is scoped to
        // groupId, and a manually given name is returned without any check.
        int index = 2;
        while (!chartSceneDao.selectByName(null, copyName, false, groupId).isEmpty()) {
            copyName = String.format("%s-(%d)", targetName, index++);
        }
        return copyName;
    }

    /**
     * 解析模板导入名称。手工输入名称优先；未输入时沿用文件名，重名追加 -(n)。
     */
    private String resolveTemplateName(String name, MultipartFile file) {
        if (!StringUtil.isEmptyOrWhiteSpace(name)) {
            return name;
        }
        String importName = FileUtil.getFileNameWithoutExtension(file.getOriginalFilename());
        String targetName = StringUtil.isEmptyOrWhiteSpace(importName) ? "场景模板" : importName;
        String copyName = targetName;
        // Same numbering as resolveSceneName, but the name search is not limited to any group.
        int index = 2;
        while (!chartSceneTemplateDao.selectByName(null, copyName).isEmpty()) {
            copyName = String.format("%s-(%d)", targetName, index++);
        }
        return copyName;
    }

    /**
     * Swallows every exception from the lookup, logs the id at warn level and returns null, so
     * buildPackageDTO skips that material instead of failing the export.
     */
    private MaterialDTO getLibraryMaterialItem(String materialId) {
        try {
            return materialService.getMaterialDetail(materialId);
        } catch (Exception e) {
            log.warn("素材库素材不存在，导出时跳过：{}", materialId);
            return null;
        }
    }

    private ChartScenePackageDTO extractImportPackage(MultipartFile file, Path tempDir, String label) {
        try {
            byte[] configBytes = null;
            // The upload is read sequentially; meta.json is kept in memory and every other file is
            // written under tempDir at its entry path, so entry order inside the zip does not
            // matter.
            try (ZipInputStream in = new ZipInputStream(file.getInputStream())) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // Directory entries are skipped because createDirectories builds parent
                    // folders on demand for each file.
                    if (entry.isDirectory()) {
                        in.closeEntry();
                        continue;
                    }
                    // If meta.json appears more than once, the last copy wins.
                    if (CONFIG_ENTRY.equals(entry.getName())) {
                        configBytes = readInputStreamBytes(in);
                    } else {
                        // resolveEntryPath throws for a name that leads outside tempDir, such as
                        // "../x", and that aborts the whole import.
                        Path entryPath = resolveEntryPath(tempDir, entry.getName());
                        if (entryPath.getParent() != null) {
                            Files.createDirectories(entryPath.getParent());
                        }
                        try (OutputStream outputStream = Files.newOutputStream(entryPath)) {
                            // copyStream stops at the end of the current entry, because
                            // ZipInputStream.read returns -1 there.
                            copyStream(in, outputStream);
                        }
                    }
                    in.closeEntry();
                }
            }
            // The assertion's exception is caught below and rewrapped, so callers see it inside a
            // RuntimeException prefixed by the label.
            Assert.notNull(configBytes, label + "缺少" + CONFIG_ENTRY);
            return parsePackageDTO(configBytes, label);
        } catch (Exception e) {
            throw new RuntimeException(label + "读取失败：" + e.getMessage(), e);
        }
    }

    private ChartScenePackageDTO parsePackageDTO(byte[] bytes, String label) {
        // A null parse result is reported as malformed metadata; parse exceptions propagate to the
        // catch in extractImportPackage.
        ChartScenePackageDTO dto = JSON.parseObject(bytes, ChartScenePackageDTO.class);
        Assert.notNull(dto, label + "元数据格式不正确");
        return dto;
    }

    /**
     * Indexes items by id, skipping null items and blank ids; a repeated id keeps the later item
     * at the first item's position.
     */
    private Map<String, ChartScenePackageDTO.MaterialItem> toMaterialItemMap(List<ChartScenePackageDTO.MaterialItem> materials) {
        Map<String, ChartScenePackageDTO.MaterialItem> itemMap = new LinkedHashMap<>();
        if (materials == null || materials.isEmpty()) {
            return itemMap;
        }
        for (ChartScenePackageDTO.MaterialItem material : materials) {
            if (material == null || StringUtil.isEmptyOrWhiteSpace(material.getId())) {
                continue;
            }
            itemMap.put(material.getId(), material);
        }
        return itemMap;
    }

    private ChartMaterialSource createMaterialSource(List<ChartScenePackageDTO.MaterialItem> materials, File tempDir) {
        // Null or empty lists give a null source, which callers pass straight to
        // rewriteConfigMaterialUrls.
        if (materials == null || materials.isEmpty()) {
            return null;
        }
        Map<String, ChartScenePackageDTO.MaterialItem> itemMap = toMaterialItemMap(materials);
        return new ChartMaterialSource() {
            @Override
            public String getMaterialName(String materialId) {
                // Unknown ids give a null name rather than an error.
                ChartScenePackageDTO.MaterialItem item = itemMap.get(materialId);
                return item != null ? item.getName() : null;
            }

            @Override
            public InputStream getMaterialStream(String materialId) throws IOException {
                // Returns null when the id is unknown, has no entryName, or its file was not in
                // the zip, as when its content was skipped at export. A path leading outside the
                // temp directory throws IllegalArgumentException from resolveEntryPath, not
                // IOException, and the caller must close the returned stream.
                ChartScenePackageDTO.MaterialItem item = itemMap.get(materialId);
                if (item == null || StringUtil.isEmptyOrWhiteSpace(item.getEntryName())) {
                    return null;
                }
                Path entryPath = resolveEntryPath(tempDir.toPath(), item.getEntryName());
                if (!Files.exists(entryPath)) {
                    return null;
                }
                return Files.newInputStream(entryPath);
            }
        };
    }

    /**
     * Both overloads copy only id, name and type; buildPackageDTO sets entryName afterwards.
     */
    private ChartScenePackageDTO.MaterialItem toMaterialItem(ChartSceneMaterialDTO dto) {
        ChartScenePackageDTO.MaterialItem item = new ChartScenePackageDTO.MaterialItem();
        item.setId(dto.getId());
        item.setName(dto.getName());
        item.setType(dto.getType());
        return item;
    }

    private ChartScenePackageDTO.MaterialItem toMaterialItem(MaterialDTO dto) {
        ChartScenePackageDTO.MaterialItem item = new ChartScenePackageDTO.MaterialItem();
        item.setId(dto.getId());
        item.setName(dto.getName());
        item.setType(dto.getType());
        return item;
    }

    /**
     * Prefers the extension of the material name, dot included, then "." plus the type, else
     * nothing: "logo.png" gives ".png", and a name "logo" with type "svg" gives ".svg".
     */
    private String getPackageExtension(ChartScenePackageDTO.MaterialItem item) {
        String extension = FileUtil.getExtension(item.getName());
        if (!StringUtil.isEmptyOrWhiteSpace(extension)) {
            return extension;
        }
        return StringUtil.isEmptyOrWhiteSpace(item.getType()) ? "" : "." + item.getType();
    }

    private void writePackageMaterialEntries(ZipOutputStream outputStream, List<ChartScenePackageDTO.MaterialItem> materials,
                                             boolean internal) throws Exception {
        if (materials == null || materials.isEmpty()) {
            return;
        }
        for (ChartScenePackageDTO.MaterialItem material : materials) {
            // Items without an id or entryName are skipped, leaving them listed in meta.json with
            // no file.
            if (material == null || StringUtil.isEmptyOrWhiteSpace(material.getId()) || StringUtil.isEmptyOrWhiteSpace(material.getEntryName())) {
                continue;
            }
            // The boolean picks the content service, chartSceneMaterialService for scene materials
            // and materialService for library ones; try-with-resources closes the stream even when
            // the entry is not written.
            try (InputStream inputStream = internal ? chartSceneMaterialService.openMaterialContent(material.getId())
                    : materialService.openMaterialContent(material.getId())) {
                if (inputStream == null) {
                    log.warn("素材内容读取失败，导出时跳过：{}", material.getId());
                    continue;
                }
                // Writes the entry only when its name starts with the folder for its list,
                // scene-materials/ for internal items and library-materials/ for library items;
                // names built by buildPackageDTO all match.
                if ((!internal || material.getEntryName().startsWith(SCENE_MATERIALS_DIR))
                        && (internal || material.getEntryName().startsWith(LIBRARY_MATERIALS_DIR))) {
                    outputStream.putNextEntry(new ZipEntry(material.getEntryName()));
                    copyStream(inputStream, outputStream);
                    outputStream.closeEntry();
                }
            }
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream and closes neither stream; callers own both.
     */
    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Reads the rest of the stream into memory; for a ZipInputStream that is the rest of the
     * current entry.
     */
    private byte[] readInputStreamBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    /**
     * Backslashes become slashes, so "scene-materials\ab12.png" resolves into a subfolder. After
     * normalize the path must still lie under tempDir, so "../x" or an absolute name is rejected.
     */
    private Path resolveEntryPath(Path tempDir, String entryName) {
        String normalizedEntryName = entryName.replace("\\", "/");
        Path entryPath = tempDir.resolve(normalizedEntryName).normalize();
        Assert.isTrue(entryPath.startsWith(tempDir), "场景包包含非法文件路径");
        return entryPath;
    }

    /**
     * Does nothing for null or an already removed directory; the removal itself is delegated to
     * FileUtil.deleteDir.
     */
    private void deleteTempDirectory(File tempDir) {
        if (tempDir == null || !tempDir.exists()) {
            return;
        }
        FileUtil.deleteDir(tempDir.getAbsolutePath());
    }

    /**
     * Creates a fresh, uniquely named directory in the system temp location for each import, so
     * concurrent imports do not share files; failures are wrapped with the label.
     */
    private File createTempDirectory(String label) {
        try {
            return Files.createTempDirectory("chart-scene-package-").toFile();
        } catch (Exception e) {
            throw new RuntimeException(label + "临时目录创建失败：" + e.getMessage(), e);
        }
    }
}
