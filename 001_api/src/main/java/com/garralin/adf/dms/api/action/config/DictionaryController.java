/*
 * REST endpoints under /config/dictionary that manage value domains (dictionaries) and the values
 * inside them. Each handler passes its request parameters or JSON body to the injected
 * DictionaryService and wraps the result, or a bare success, in a Response. The controller keeps
 * no state of its own. The only logic here is the null check on a single tree lookup and the comma
 * split of a key list; validation, persistence and the XML import and export all happen in the
 * service.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueCreateDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueEditDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueSortDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictionaryCreateDTO;
import com.garralin.adf.dms.config.entity.DmDictionary;
import com.garralin.adf.dms.config.service.DictionaryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description 编辑值域
 */
@RestController
@RequestMapping("/config/dictionary")
@Api(tags = "04.06-配置管理-值域配置")
public class DictionaryController {

    /**
     * Shared by every handler, which does no work beyond delegating to this service.
     */
    @Resource
    private DictionaryService dictionaryService;

    @ApiOperation("01-获取值域列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/list")
    public Response<List<DmDictionary>> list(@RequestParam(required = false) String keyword) {
        // keyword is optional, so a request without it passes null to the service.
        return Response.ok(dictionaryService.list(keyword));
    }

    @ApiOperation("02-获取值域树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "值域编码")
    })
    @GetMapping("/dic")
    public Response<DmDictValueDTO> getDictionaryTree(@RequestParam String key) {
        // The service signals an unknown key by returning null rather than throwing, which is why
        // the result is checked before wrapping.
        DmDictValueDTO dictValueDTO = dictionaryService.getDictionaryTree(key);
        if (dictValueDTO != null) {
            return Response.ok(dictValueDTO);
        }
        // An unknown key gives an error Response that echoes the requested key in its message, not
        // an empty ok payload.
        return Response.error(String.format("字典值域[%s]不存在", key));
    }

    @ApiOperation("02-01-获取值域树列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keys", value = "值域编码,多个逗号分隔")
    })
    @GetMapping("/dics")
    public Response<List<DmDictValueDTO>> getDictionaryTreeList(@RequestParam String keys) {
        // The split neither trims nor drops blank entries: "a, b" yields "a" and " b", "a,,b"
        // keeps an empty middle key, and only trailing empty strings are dropped by String.split.
        return Response.ok(dictionaryService.getDictionaryTreeByKeys(keys.split(",")));
    }

    @ApiOperation("03-添加值域")
    @PostMapping("/dic")
    public Response<Long> addDictionary(@RequestBody DmDictionaryCreateDTO createDTO) {
        // The Long returned to the caller is whatever id the service reports for the new
        // dictionary.
        return Response.ok(dictionaryService.addDictionary(createDTO));
    }

    @ApiOperation("04-修改值域")
    @PutMapping("/dic")
    public Response updateDictionary(@RequestBody DmDictionaryCreateDTO editDTO) {
        dictionaryService.updateDictionary(editDTO);
        return Response.ok();
    }

    @ApiOperation("05-删除值域")
    @DeleteMapping("/dic")
    public Response deleteDictionary(@RequestParam String key) {
        dictionaryService.deleteDictionary(key);
        return Response.ok();
    }

    @ApiOperation("06-添加值域值")
    @PostMapping("/dic/value")
    public Response<Long> addDictionaryValue(@RequestBody DmDictValueCreateDTO createDTO) {
        return Response.ok(dictionaryService.addDictionaryValue(createDTO));
    }

    @ApiOperation("07-修改值域值")
    @PutMapping("/dic/value")
    public Response updateDictionaryValue(@RequestBody DmDictValueEditDTO editDTO) {
        dictionaryService.updateDictionaryValue(editDTO);
        return Response.ok();
    }

    @ApiOperation("08-批量删除值域值")
    @ApiImplicitParam(name = "ids", value = "目录节点ID，多个逗号分隔", required = true)
    @DeleteMapping("/dic/value")
    public Response deleteDictionaryValue(@RequestParam String ids) {
        // The comma-separated ids string goes to the service unsplit, so parsing and bad ids are
        // handled there.
        dictionaryService.deleteDictionaryValue(ids);
        return Response.ok();
    }

    @ApiOperation("09-调整值域值顺序")
    @PostMapping("/dic/value/sort")
    public Response sort(@RequestBody DmDictValueSortDTO sortDTO) {
        dictionaryService.sort(sortDTO);
        return Response.ok();
    }

    @ApiOperation("10-导入")
    @ApiImplicitParams({
            // The annotation below declares ".xml" as the only supported suffix for the uploaded
            // file.
            @ApiImplicitParam(name = "dictionaryId", value = "值域标识"),
            @ApiImplicitParam(name = "file", value = "xml文件", required = true, dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {".xml"})
    @PostMapping("/importXml")
    public Response importXml(@RequestPart MultipartFile file,
                              @RequestParam(required = false) Long dictionaryId) {
        // dictionaryId is optional, and a null value is handed to the service unchanged.
        dictionaryService.importXml(file, dictionaryId);
        return Response.ok();
    }

    @ApiOperation("11-导出")
    @ApiImplicitParam(name = "dictionaryId", value = "值域标识", required = true)
    @GetMapping("/exportXml")
    public void exportXml(HttpServletResponse response,
                          @RequestParam Long dictionaryId) {
        // The method returns void because the service writes the export straight into the servlet
        // response. Wrapping it in a Response here would clash with that body.
        dictionaryService.exportXml(response, dictionaryId);
    }
}
