/*
 * Stores and serves data dictionaries, each a keyed domain holding a tree of coded values, and
 * exchanges them as XML. Values are kept flat with a father id, and the DAO's full list for a
 * dictionary is turned into nested DTOs by filtering on that id recursively; top-level values use
 * -1 as their father id, and the synthetic root DTO gets id -1 so both meet there. Read methods
 * cache into "DictionaryCache", and every write method clears the whole cache. Writes also keep
 * sibling orders dense from 0: new values take max+1, while sorting and deleting renumber siblings
 * by list position. The XML written by exportXml uses the same root and items/item layout that
 * importXml reads back.
 */
package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.config.dao.DmDictValueDao;
import com.garralin.adf.dms.config.dao.DmDictionaryDao;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueCreateDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueEditDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueSortDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictionaryCreateDTO;
import com.garralin.adf.dms.config.entity.DmDictValue;
import com.garralin.adf.dms.config.entity.DmDictionary;
import com.garralin.adf.dms.config.service.DictionaryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据字典业务层实现类
 */
@Service
public class DictionaryServiceImpl implements DictionaryService {
    private static final Logger log = LoggerFactory.getLogger(DictionaryServiceImpl.class);

    /**
     * Serves both checks: an import is accepted only when the uploaded name ends with this suffix,
     * and the export file name is built with it.
     */
    private static final String XML_SUFFIX = ".xml";

    //region 依赖关系

    @Resource
    private DmDictionaryDao dmDictionaryDao;

    @Resource
    private DmDictValueDao dmDictValueDao;

    //endregion

    /**
     * 获取所有枚举值域
     *
     * @param keyword 关键字
     * @return 枚举值域列表
     */
    @Override
    public List<DmDictionary> list(String keyword) {
        // Every dictionary is loaded and then filtered in memory, so a null or empty keyword
        // returns the full list unchanged.
        List<DmDictionary> list = dmDictionaryDao.queryAll();
        // 关键字搜索
        if (keyword != null && keyword.length() > 0) {
            // Both sides are lowercased so the match ignores case, e.g. keyword "Sex" matches key
            // "user_sex"; every name and key must therefore be non-null.
            String lowerKeyword = keyword.toLowerCase();
            list = list.stream().filter(f ->
                f.getDictionaryName().toLowerCase().contains(lowerKeyword) ||
                f.getDictionaryKey().toLowerCase().contains(lowerKeyword)
            ).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 查询字典值树形
     *
     * @param dictionaryId 字典ID
     * @return 字典值树
     */
    @Cacheable(value = "DictionaryCache", keyGenerator = "customKeyGenerator")
    @Override
    public DmDictValueDTO getDictionaryTree(Long dictionaryId) {
        // A missing id is logged and answered with null instead of an exception, so callers must
        // check the result.
        DmDictionary dictionary = dmDictionaryDao.selectByPrimaryKey(dictionaryId);
        if (dictionary == null) {
            log.error(String.format("字典值域[%s]不存在", dictionaryId));
            return null;
        }
        // Delegates to the package-level overload, which builds the tree from the dictionary row.
        return getDictionaryTree(dictionary);
    }

    /**
     * 查询字典值树形
     *
     * @param dictionaryKey 字典编码
     * @return 字典值树
     */
    @Cacheable(value = "DictionaryCache", keyGenerator = "customKeyGenerator")
    @Override
    public DmDictValueDTO getDictionaryTree(String dictionaryKey) {
        // Same flow as the id overload, but the lookup is by dictionary key.
        DmDictionary dictionary = dmDictionaryDao.selectByKey(dictionaryKey);
        if (dictionary == null) {
            log.error(String.format("字典值域[%s]不存在", dictionaryKey));
            return null;
        }
        return getDictionaryTree(dictionary);
    }

    /**
     * 批量查询字典值树形
     *
     * @param dictionaryKeys 字典编码数组
     * @return 字典值树
     */
    @Override
    public List<DmDictValueDTO> getDictionaryTreeByKeys(String[] dictionaryKeys) {
        // Each dictionary returned by selectByKeys gets a full tree, and each tree is a separate
        // value query; this method has no cache annotation, so every call reads the DAO.
        List<DmDictionary> dictionarys = dmDictionaryDao.selectByKeys(dictionaryKeys);
        List<DmDictValueDTO> dictValueDTOList = new ArrayList<>();
        for (DmDictionary dictionary: dictionarys) {
            dictValueDTOList.add(getDictionaryTree(dictionary));
        }
        return dictValueDTOList;
    }

    /**
     * 查询字典值列表
     *
     * @param dictionaryKey 字典编码
     * @return 字典值列表
     */
    @Cacheable(value = "DictionaryCache", keyGenerator = "customKeyGenerator")
    @Override
    public List<DmDictValueDTO> getDictionaryValueList(String dictionaryKey) {
        DmDictionary dictionary = dmDictionaryDao.selectByKey(dictionaryKey);
        if (dictionary == null) {
            log.error(String.format("字典值域[%s]不存在", dictionaryKey));
            return null;
        }
        // Unlike the tree methods, this returns every value of the dictionary as one flat list, in
        // the order queryAllDictValue gives, with no children filled in.
        List<DmDictValue> allDictValues = dmDictValueDao.queryAllDictValue(dictionary.getDictionaryId());
        List<DmDictValueDTO> results = new ArrayList<>();
        if (allDictValues.size() > 0) {
            for (DmDictValue value : allDictValues) {
                DmDictValueDTO dto = new DmDictValueDTO();
                BeanUtils.copyProperties(value, dto);
                results.add(dto);
            }
        }
        return results;
    }

    /**
     * 添加数据字典值域
     *
     * @param createDTO 新增字典值域DTO
     * @return 新增字典值域ID
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public Long addDictionary(DmDictionaryCreateDTO createDTO) {
        // The duplicate-key check runs before the null checks below, so a null key is looked up
        // first and rejected only afterwards.
        Assert.state(dictionaryNotExist(createDTO.getDictionaryKey()), createDTO.getDictionaryKey() + "值域已存在!");
        //检查参数
        if (createDTO.getDictionaryKey() == null) {
            throw new RuntimeException("值域编码不能为空！");
        }

        if (createDTO.getDictionaryName() == null) {
            throw new RuntimeException("值域名称不能为空！");
        }
        DmDictionary dictionary = new DmDictionary();
        dictionary.setDictionaryName(createDTO.getDictionaryName());
        dictionary.setDictionaryKey(createDTO.getDictionaryKey());
        dictionary.setDictionaryDes(createDTO.getDictionaryDes());
        // New dictionaries are always created with type 0.
        dictionary.setDictionaryType(0L);
        // The stored length is the character count of the key, e.g. key "USER_SEX" gives 8.
        dictionary.setDictionaryLength(Long.parseLong(createDTO.getDictionaryKey().length() + ""));
        dmDictionaryDao.insert(dictionary);
        // The id is read from the entity after insert, so this relies on the DAO insert filling in
        // the generated key.
        return dictionary.getDictionaryId();
    }

    /**
     * 更新数据字典值域
     *
     * @param editDTO 修改字典值域DTO
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public void updateDictionary(DmDictionaryCreateDTO editDTO) {
        // The record is found by its key, so this method cannot change a key; the key only selects
        // which dictionary to update.
        DmDictionary dictionary = dmDictionaryDao.selectByKey(editDTO.getDictionaryKey());
        Assert.notNull(dictionary, "值域不存在！");
        //检查参数
        if (editDTO.getDictionaryName() == null) {
            throw new RuntimeException("值域名称不能为空！");
        }
        dictionary.setDictionaryName(editDTO.getDictionaryName());
        // A null description keeps the stored one, while a null name is rejected above.
        if (editDTO.getDictionaryDes() != null) {
            dictionary.setDictionaryDes(editDTO.getDictionaryDes());
        }
        dmDictionaryDao.updateByPrimaryKey(dictionary);
    }

    /**
     * 删除数据字典值域
     *
     * @param dictionaryKey 值域码
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public void deleteDictionary(String dictionaryKey) {
        DmDictionary dictionary = dmDictionaryDao.selectByKey(dictionaryKey);
        Assert.notNull(dictionary, "值域不存在！");
        // The dictionary row and all of its values are deleted in one transaction, so a failure in
        // the second delete rolls back the first.
        dmDictionaryDao.deleteByPrimaryKey(dictionary.getDictionaryId());
        dmDictValueDao.deleteByDictionaryId(dictionary.getDictionaryId());
    }

    /**
     * 新增字典条目
     *
     * @param createDTO 新增字典条目DTO
     * @return 新增字典条目ID
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public Long addDictionaryValue(DmDictValueCreateDTO createDTO) {
        // The DTO runs its own validation before any lookups.
        createDTO.check();
        DmDictionary dictionary = dmDictionaryDao.selectByPrimaryKey(createDTO.getDictionaryId());
        Assert.notNull(dictionary, "值域不存在！");
        // Duplicate detection passes the father id as given, before a null father id is changed to
        // -1 below.
        Assert.state(valueNotExist(createDTO.getDictionaryId(), createDTO.getFatherId(), createDTO.getCode(), createDTO.getName()), createDTO.getCode() + "值已存在!");
        // Starting from -1 makes top-level values level 0; a value under a level-2 parent becomes
        // level 3.
        Long fatherLevel = -1L;
        if (createDTO.getFatherId() != null && createDTO.getFatherId() != -1L) {
            DmDictValue fatherValue = dmDictValueDao.selectByPrimaryKey(createDTO.getFatherId());
            Assert.notNull(fatherValue, "父节点不存在！");
            fatherLevel = fatherValue.getLevel();
        } else {
            // A missing parent is stored as -1, the sentinel that getDictValueTree uses to find
            // top-level values.
            createDTO.setFatherId(-1L);
        }
        if (createDTO.getOrder() == null) {
            // Without an explicit order the value is appended after its siblings, e.g. siblings
            // with max order 4 give 5.
            createDTO.setOrder(getNextOrder(createDTO.getDictionaryId(), createDTO.getFatherId()));
        }
        DmDictValue dmDictValue = new DmDictValue();
        BeanUtils.copyProperties(createDTO, dmDictValue);
        // The level is set after the property copy, so it is always derived from the parent and
        // never taken from the DTO.
        dmDictValue.setLevel(fatherLevel + 1);
        dmDictValueDao.insert(dmDictValue);
        return dmDictValue.getId();
    }

    /**
     * 修改字典值
     *
     * @param editDTO 修改字典值DTO
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public void updateDictionaryValue(DmDictValueEditDTO editDTO) {
        editDTO.check();
        DmDictValue dictValue = dmDictValueDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(dictValue, "值不存在！");
        DmDictionary dictionary = dmDictionaryDao.selectByPrimaryKey(dictValue.getDictionaryId());
        Assert.notNull(dictionary, "值域不存在！");
        // The uniqueness check runs only when the code changes; a change of name alone is not
        // checked.
        if (!dictValue.getCode().equals(editDTO.getCode())) {
            // The stored dictionary and father ids are used, so this method cannot move a value to
            // another parent.
            Assert.state(valueNotExist(dictValue.getDictionaryId(), dictValue.getFatherId(), editDTO.getCode(), editDTO.getName()), editDTO.getCode() + "值已存在!");
        }
        dictValue.setCode(editDTO.getCode());
        dictValue.setName(editDTO.getName());
        // A null remark keeps the stored remark, while code and name are always overwritten.
        if (editDTO.getRemark() != null) {
            dictValue.setRemark(editDTO.getRemark());
        }
        dmDictValueDao.updateByPrimaryKey(dictValue);
    }

    /**
     * 删除字典值
     *
     * @param ids 字典值ID，以逗号隔开
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public void deleteDictionaryValue(String ids) {
        // Ids arrive as one comma-separated string, e.g. "5,8"; a non-numeric part fails to parse
        // and is wrapped in the catch below.
        String[] idArray = ids.split(",");
        try {
            List<Long> idList = Arrays.stream(idArray).map(Long::parseLong).collect(Collectors.toList());
            // 获取第一个节点 得 字典ID
            Long dictionaryId = -1L;
            // The first id that resolves to a stored value decides the dictionary, and descendants
            // are searched only within that dictionary.
            for (long id: idList) {
                DmDictValue dictValue = dmDictValueDao.selectByPrimaryKey(id);
                if (dictValue != null && dictValue.getDictionaryId() != null) {
                    dictionaryId = dictValue.getDictionaryId();
                    break;
                }
            }
            DmDictionary dictionary = dmDictionaryDao.selectByPrimaryKey(dictionaryId);
            Assert.notNull(dictionary, "值域不存在！");
            // 获取所有子孙节点
            List<Long> allDeleteIds = getSubNodeIdList(dictionaryId, idList);
            // 合并所有要删除的ID
            idList.forEach(id -> {
                if (!allDeleteIds.contains(id)) {
                    allDeleteIds.add(id);
                }
            });
            // 删除所有节点
            if (allDeleteIds.size() > 0) {
                dmDictValueDao.deleteByIds(allDeleteIds);
                // 重新整理树形
                DmDictValueDTO dictValueDTO = getDictionaryTree(dictionaryId);
                if (dictValueDTO != null) {
                    this.updateTreeOrder(dictValueDTO.getChildren());
                }
            }
        } catch (Exception e) {
            // Every failure, including the assertions above, is rethrown under one message, and
            // the transaction rolls back.
            throw new RuntimeException("删除值域失败！", e);
        }
    }

    /**
     * 排序字典值
     *
     * @param sortDTO 值域排序DTO
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public void sort(DmDictValueSortDTO sortDTO) {
        DmDictValue dmDictValue = dmDictValueDao.selectByPrimaryKey(sortDTO.getId());
        Assert.notNull(dmDictValue, "枚举值不存在");
        // The siblings are the values of the same dictionary that share the moved value's father
        // id.
        List<DmDictValue> dmDictValueList = dmDictValueDao.queryByPid(dmDictValue.getDictionaryId(), dmDictValue.getFatherId());
        int currentValueIndex = 0;
        for (int i = 0; i < dmDictValueList.size(); i++) {
            // Ids are compared as long primitives, since == on two Long objects compares
            // references.
            if (sortDTO.getId().longValue() == dmDictValueList.get(i).getId().longValue()) {
                // The instance from the sibling list is used, so it is that exact object that is
                // removed and inserted again.
                dmDictValue = dmDictValueList.get(i);
                currentValueIndex = i;
                break;
            }
        }
        // Operate codes: 0 to top, 1 to bottom, 2 up one, 3 down one; with [A, B, C] and B at
        // index 1, code 2 gives [B, A, C] and code 3 gives [A, C, B].
        switch (sortDTO.getOperate()) {
            case 0: {// 置顶
                if (currentValueIndex == 0) {
                    throw new RuntimeException("已在最前");
                }
                dmDictValueList.remove(currentValueIndex);
                dmDictValueList.add(0, dmDictValue);
                break;
            }
            case 1: {// 置底
                if (currentValueIndex == dmDictValueList.size() - 1) {
                    throw new RuntimeException("已在最后");
                }
                dmDictValueList.remove(currentValueIndex);
                dmDictValueList.add(dmDictValue);
                break;
            }
            case 2: {// 上移
                if (currentValueIndex == 0) {
                    throw new RuntimeException("已在最前");
                }
                dmDictValueList.remove(currentValueIndex);
                dmDictValueList.add(currentValueIndex - 1, dmDictValue);
                break;
            }
            case 3: {// 下移
                if (currentValueIndex == dmDictValueList.size() - 1) {
                    throw new RuntimeException("已在最后");
                }
                dmDictValueList.remove(currentValueIndex);
                dmDictValueList.add(currentValueIndex + 1, dmDictValue);
                break;
            }
            default: {
                throw new RuntimeException("参数有误");
            }
        }
        // Orders are reassigned as list positions 0..n-1, and only rows whose stored order is null
        // or differs are written; stored orders [0, 2, 3] become [0, 1, 2] with two updates.
        for (int i = 0; i < dmDictValueList.size(); i++) {
            if (dmDictValueList.get(i).getOrder() == null || dmDictValueList.get(i).getOrder() != i) {
                dmDictValueDao.updateOrderByPrimaryKey(dmDictValueList.get(i).getId(), Long.parseLong(i + ""));
            }
        }
    }

    /**
     * 导入XML文件
     *
     * @param file         文件
     * @param dictionaryId 字典值域ID
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DictionaryCache", allEntries = true)
    @Override
    public void importXml(MultipartFile file, Long dictionaryId) {
        // The suffix check is case-sensitive, and an upload with no original file name throws from
        // requireNonNull instead of reaching the format error.
        if (file != null && Objects.requireNonNull(file.getOriginalFilename()).endsWith(XML_SUFFIX)) {
            SAXReader reader = new SAXReader();
            Document document;
            try {
                // 禁止加载外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                document = reader.read(file.getInputStream());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Parse and IO errors are logged with their stack trace and rethrown with the
                // parser's message.
                throw new RuntimeException("解析失败: " + e.getMessage());
            }
            Element rootElement = document.getRootElement();
            // Stays true when an existing dictionary is the target, which makes the import replace
            // its values instead of adding to them.
            boolean updateFlag = true;
            String name = rootElement.attributeValue("name");
            String code = rootElement.attributeValue("code");
            String desc = rootElement.attributeValue("desc");
            DmDictionaryCreateDTO createDTO = new DmDictionaryCreateDTO();
            createDTO.setDictionaryKey(code);
            createDTO.setDictionaryName(name);
            createDTO.setDictionaryDes(desc);
            // 新建/更新字典
            if (dictionaryId == null) {
                // With no target id a new dictionary is created from the root attributes; this
                // direct call skips the proxy, so addDictionary runs inside this method's
                // transaction and its duplicate-key check still rejects an existing code.
                dictionaryId = this.addDictionary(createDTO);
                updateFlag = false;
            } else {
                DmDictionary target = dmDictionaryDao.selectByPrimaryKey(dictionaryId);
                Assert.notNull(target, "值域不存在！");
                // The target's own key replaces the XML code, because updateDictionary finds the
                // record by key; the XML name and description overwrite the stored ones.
                createDTO.setDictionaryKey(target.getDictionaryKey());
                this.updateDictionary(createDTO);
            }
            if (updateFlag) {
                // Existing values are removed before the XML values are inserted, so an import
                // into an existing dictionary replaces its whole tree.
                dmDictValueDao.deleteByDictionaryId(dictionaryId);
            }
            // 递归解析XML
            this.addChildrenFromXml(dictionaryId, rootElement, -1L, 0L);
        } else {
            throw new RuntimeException("文件格式有误");
        }
    }

    /**
     * 导出XML文件
     *
     * @param response     HTTP响应流
     * @param dictionaryId 字典值域ID
     */
    @Override
    public void exportXml(HttpServletResponse response, Long dictionaryId) {
        // Called directly, so the tree is built from the DAO, not the cache; a missing dictionary
        // gives null and fails the assertion.
        DmDictValueDTO dictValueDTO = getDictionaryTree(dictionaryId);
        Assert.notNull(dictValueDTO, "值域不存在！");
        Document document = DocumentHelper.createDocument();
        document.setXMLEncoding("UTF-8");
        Element root = document.addElement("root");
        root.addAttribute("name", dictValueDTO.getName());
        root.addAttribute("code", dictValueDTO.getCode());
        // The root DTO's remark holds the dictionary description, so desc carries it back out for
        // a later import.
        root.addAttribute("desc", dictValueDTO.getRemark());
        // 递归构建子节点
        List<DmDictValueDTO> dictValues = dictValueDTO.getChildren();
        this.addXmlChildren(root, dictValues);
        try {
            // Every export is offered as the download file "dict.xml" whatever the dictionary is.
            response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", "dict" + XML_SUFFIX));
            response.setContentType("multipart/form-data");
            response.setCharacterEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(response.getOutputStream(), xmlFormat());
            writer.write(document);
            // Closing the writer flushes the formatted document to the response stream.
            writer.close();
        } catch (Exception e) {
            // Write errors are only logged, so the caller receives no exception.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 查询字典值树
     *
     * @param dictionary 数据字典值域
     * @return 字典值树DTO
     */
    DmDictValueDTO getDictionaryTree(DmDictionary dictionary) {
        DmDictValueDTO result = new DmDictValueDTO();
        // The root gets id -1, the same sentinel top-level values use as their father id, and it
        // stands for the dictionary itself.
        result.setId(-1L);
        result.setCode(dictionary.getDictionaryKey());
        result.setName(dictionary.getDictionaryName());
        result.setRemark(dictionary.getDictionaryDes());
        result.setLevel(0L);
        result.setDictionaryId(dictionary.getDictionaryId());
        result.setOrder(0L);
        // Children start as an empty list, so a dictionary with no values yields an empty list,
        // not null, which addXmlChildren relies on when it calls isEmpty.
        result.setChildren(new ArrayList<>());
        List<DmDictValue> allDictValues = dmDictValueDao.queryAllDictValue(dictionary.getDictionaryId());
        if (allDictValues.size() > 0) {
            result.setChildren(getDictValueTree(allDictValues, -1L));
        }
        return result;
    }

    /**
     * 获取值域树形列表
     *
     * @param allDictValues 所有值列表
     * @param fatherId      父结点ID
     * @return 值域树形列表
     */
    List<DmDictValueDTO> getDictValueTree(List<DmDictValue> allDictValues, Long fatherId) {
        // Each call scans the whole value list for one father id, so building a tree repeats this
        // scan once for every node.
        List<DmDictValue> valueList = allDictValues.stream().filter(v -> v.getFatherId().equals(fatherId)).collect(Collectors.toList());
        List<DmDictValueDTO> results = new ArrayList<>();
        for (DmDictValue value : valueList) {
            DmDictValueDTO dto = new DmDictValueDTO();
            BeanUtils.copyProperties(value, dto);
            // 递归子孙结点
            dto.setChildren(getDictValueTree(allDictValues, value.getId()));
            results.add(dto);
        }
        // Siblings are sorted by their stored order; the comparator is on DmDictValue, so each DTO
        // must have a non-null order to unbox.
        results.sort(Comparator.comparingLong(DmDictValue::getOrder));
        return results;
    }

    /**
     * 判断字典是否不存在
     *
     * @param dictionaryKey 字典编码
     * @return 是否不存在
     */
    private Boolean dictionaryNotExist(String dictionaryKey) {
        // Existence is judged only by whether a dictionary with this key is found.
        return dmDictionaryDao.selectByKey(dictionaryKey) == null;
    }

    /**
     * 判断字典值是否不存在
     *
     * @param dictionaryId 字典ID
     * @param fatherId     父级ID
     * @param code         字典值编码
     * @param name         字典值名称
     * @return 是否不存在
     */
    private Boolean valueNotExist(Long dictionaryId,
                                  Long fatherId,
                                  String code,
                                  String name) {
        // A value counts as existing when queryValue returns a row for this dictionary, parent,
        // code and name.
        return dmDictValueDao.queryValue(dictionaryId, fatherId, code, name) == null;
    }

    /**
     * 获取下一个结点的顺序
     *
     * @param dictionaryId 字典ID
     * @param fatherId     父结点ID
     * @return 下一个结点的顺序
     */
    private Long getNextOrder(Long dictionaryId, Long fatherId) {
        Long order = dmDictValueDao.queryMaxOrder(dictionaryId, fatherId);
        // With no siblings the DAO returns null, and -1 + 1 makes the first order 0.
        if (order == null) {
            order = -1L;
        }
        return order + 1;
    }

    /**
     * 获取所有子孙结点的ID
     *
     * @param dictionaryId 字典ID
     * @param nodeIds      结点ID列表
     * @return 所有子孙结点的ID
     */
    private List<Long> getSubNodeIdList(Long dictionaryId, List<Long> nodeIds) {
        // The full value list is reloaded on every recursive call, one level of descendants at a
        // time.
        List<DmDictValue> allDictValues = dmDictValueDao.queryAllDictValue(dictionaryId);
        List<Long> result = new ArrayList<>();
        for (Long nodeId : nodeIds) {
            List<DmDictValueDTO> childList = getDictValueTree(allDictValues, nodeId);
            List<Long> childIdList = new ArrayList<>();
            childList.forEach(child -> {
                // Direct children are added only once, while the grandchildren from the recursive
                // call below are appended without that check.
                if (!result.contains(child.getId())) {
                    result.add(child.getId());
                }
                childIdList.add(child.getId());
            });
            result.addAll(getSubNodeIdList(dictionaryId, childIdList));
        }
        return result;
    }

    /**
     * 更新字典树顺序
     *
     * @param children 子节点树
     */
    private void updateTreeOrder(List<DmDictValueDTO> children) {
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                DmDictValueDTO item = children.get(i);
                DmDictValue dictValue = dmDictValueDao.selectByPrimaryKey(item.getId());
                dictValue.setOrder(Long.parseLong(i + ""));
                // Each value gets its index in the already sorted sibling list, so the relative
                // order stays and the numbering becomes 0..n-1 at every level.
                dmDictValueDao.updateOrderByPrimaryKey(item.getId(), Long.parseLong(i + ""));
                this.updateTreeOrder(item.getChildren());
            }
        }
    }

    /**
     * 递归解析值域XML
     *
     * @param dictionaryId 值域ID
     * @param element      XML元素
     * @param pid          父级ID
     * @param level        层级
     */
    private void addChildrenFromXml(Long dictionaryId, Element element, Long pid, Long level) {
        // Each direct child element of the current node, whatever its name, stands for one value,
        // and its nested "item" element holds the attributes; each child must contain one.
        for (Element subElement : element.elements()) {
            Element item = subElement.element("item");
            String code = item.attributeValue("code");
            String name = item.attributeValue("name");
            String desc = item.attributeValue("desc");
            DmDictValue createValue = new DmDictValue();
            createValue.setDictionaryId(dictionaryId);
            createValue.setCode(code);
            createValue.setName(name);
            createValue.setRemark(desc);
            createValue.setFatherId(pid);
            // The next order is queried after each sibling insert, so values get orders 0, 1, 2 in
            // document order.
            createValue.setOrder(getNextOrder(dictionaryId, pid));
            createValue.setLevel(level);
            dmDictValueDao.insert(createValue);
            // The generated id of the value just inserted becomes the parent of that item's nested
            // values, so this relies on insert filling in the id.
            this.addChildrenFromXml(dictionaryId, item, createValue.getId(), level + 1);
        }
    }

    /**
     * 递归构建值域XML
     *
     * @param element    XML元素
     * @param dictValues 值域列表
     */
    private void addXmlChildren(Element element, List<DmDictValueDTO> dictValues) {
        for (DmDictValueDTO dictValue : dictValues) {
            // Each value is wrapped in its own "items" element holding one "item", which is the
            // layout addChildrenFromXml reads back.
            Element items = element.addElement("items");
            Element item = items.addElement("item");
            item.addAttribute("name", dictValue.getName());
            item.addAttribute("code", dictValue.getCode());
            item.addAttribute("desc", dictValue.getRemark());
            List<DmDictValueDTO> children = dictValue.getChildren();
            // Nested elements are written only when a value has children.
            if (!children.isEmpty()) {
                this.addXmlChildren(item, children);
            }
        }
    }

    /**
     * XML文本格式化
     *
     * @return 文本格式化
     */
    private OutputFormat xmlFormat() {
        // The output is indented with four spaces and declared as UTF-8, the same encoding set on
        // the document and the response.
        OutputFormat xmlFormat = OutputFormat.createPrettyPrint();
        // 指定XML编码
        xmlFormat.setEncoding("UTF-8");
        xmlFormat.setNewlines(true);
        xmlFormat.setIndent(true);
        xmlFormat.setIndent("    ");
        return xmlFormat;
    }
}
