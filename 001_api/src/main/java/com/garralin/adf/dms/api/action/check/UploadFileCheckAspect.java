/*
 * Rejects uploaded files whose extension is not allowed, before a method marked with
 * UploadFileCheck runs. The constructor reads a YAML file once into validTypeMap, mapping each
 * type name to its extension list, and the map is only read afterwards. On each call, before
 * builds the allowed extension list from the annotation's suffixes and types. It then checks every
 * MultipartFile or MultipartFile array argument and throws FileUploadIllegalException at the first
 * mismatch, which stops the target method. The bean is registered unless project.upload-file-check
 * evaluates to false.
 */
package com.garralin.adf.dms.api.action.check;

import com.garralin.adf.dms.common.exception.FileUploadIllegalException;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.YamlMapFactoryBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Aspect
@Component
@ConditionalOnExpression("${project.upload-file-check:true}")
public class UploadFileCheckAspect {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Maps a type name to its extensions and is filled only in the constructor; keys must match
     * UploadFileType constant names exactly, since lookups use name(), and insertion order follows
     * the YAML.
     */
    private final Map<String, List<String>> validTypeMap = new LinkedHashMap<>();

    public UploadFileCheckAspect() {
        try{
            //获取上传文件类型配置
            Resource resource = null;
            // Lookup order is uploadFileType.yml in the working directory, then
            // config/uploadFileType.yml, then the class loader resource; the first one found wins,
            // so an external file overrides the packaged one.
            File customFile = new File("uploadFileType.yml");
            if(customFile.exists()) {
                resource = new FileUrlResource(customFile.getAbsolutePath());
            } else {
                customFile = new File("config/uploadFileType.yml");
                if(customFile.exists()) {
                    resource = new FileUrlResource(customFile.getAbsolutePath());
                } else {
                    URL fileUrl = getClass().getClassLoader().getResource("uploadFileType.yml");
                    if(fileUrl!=null){
                        resource = new FileUrlResource(fileUrl);
                    }
                    // 文件不存在，加载默认的配置
                    if(resource==null){
                        // Reached only when the class loader finds nothing; getURL on the next
                        // line then throws, and the catch turns that into a construction error.
                        resource = new ClassPathResource("uploadFileType.yml");
                    }
                }
            }
            log.info("加载上传文件类型配置："+resource.getURL());

            // 使用YamlMapFactoryBean读取yml内容
            YamlMapFactoryBean yamlProFb = new YamlMapFactoryBean();
            yamlProFb.setResources(new Resource[]{resource});
            Map<String, Object> objectMap = yamlProFb.getObject();
            for (String typeName: objectMap.keySet()) {
                Object values = objectMap.get(typeName);
                // Only top-level keys whose value is a YAML list are kept; scalar or map values
                // are skipped, and each list element becomes its string form, e.g. a number 3
                // becomes "3".
                if(values instanceof List) {
                    validTypeMap.put(typeName, ListUtil.convertAll((List<?>) values, Object::toString));
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file, aborts creation of this bean instead of
            // leaving it with an empty map.
            throw new RuntimeException("上传文件类型配置读取失败", e);
        }
    }

    /*
     * 定义before方法获取请求参数数据
     * @param joinPoint 连接点的对象
     */
    @Before("@annotation(annotation)")
    public void before(JoinPoint joinPoint, UploadFileCheck annotation) {
        String[] suffixes = annotation.supportedSuffixes();
        UploadFileType[] fileTypes = annotation.supportedFileTypes();
        String message = annotation.message();

        //有效文件类型
        List<String> fileExtList = new ArrayList<>();
        //从suffixes中获取
        if(suffixes!=null && suffixes.length>0){
            for (String suffix: suffixes) {
                // Each suffix is reduced to the text after its last dot, e.g. ".zip" gives "zip";
                // a suffix with no dot gives an empty string.
                fileExtList.add(getExtension(suffix));
            }
        }
        //从fileTypes中获取
        if(fileTypes!=null && fileTypes.length>0){
            for (UploadFileType fileType: fileTypes) {
                fileExtList.addAll(getFileExtList(fileType));
            }
        }
        //没有配置，则加载全类型
        if(fileExtList.size()==0) {
            fileExtList.addAll(getFileExtList(UploadFileType.VectorFile));
            fileExtList.addAll(getFileExtList(UploadFileType.RasterFile));
            fileExtList.addAll(getFileExtList(UploadFileType.ThreeModelFile));
            fileExtList.addAll(getFileExtList(UploadFileType.MediaFile));
            fileExtList.addAll(getFileExtList(UploadFileType.CustomFile));
        }

        //校验可以为文件或者文件数组的入参
        Object[] args = joinPoint.getArgs();
        for (Object arg : args) {
            MultipartFile[] files = null;
            // Arguments of any other type, and null arguments, fail both instanceof tests and are
            // not checked.
            if(arg instanceof MultipartFile){
                files = new MultipartFile[]{(MultipartFile)arg};
            } else if(arg instanceof MultipartFile[]) {
                files = (MultipartFile[])arg;
            }
            if(files != null) {
                for (MultipartFile file: files) {
                    if(file.getOriginalFilename()==null) {
                        throw new FileUploadIllegalException("上传文件名不可为空");
                    }
                    boolean valid = false;
                    String fileName = FileUtil.getFileName(file.getOriginalFilename());
                    String fileSuffix = getExtension(fileName);
                    //判断文件类型是否有效
                    for (String suffix: fileExtList) {
                        // The comparison ignores case, so "PHOTO.JPG" passes when the list holds
                        // "jpg"; a name without a dot has suffix "" and passes only if "" is in
                        // the list.
                        if(suffix.equalsIgnoreCase(fileSuffix)){
                            valid = true;
                            break;
                        }
                    }

                    if(!valid) {
                        // An empty message falls back to the default text; the exception ends the
                        // loop, so later files are not checked and the target method does not run.
                        throw new FileUploadIllegalException(fileName, StringUtil.isEmpty(message)?"不允许的文件上传":message);
                    }
                }
            }
        }
    }

    /**
     * Returns a new list, so callers can add to it without changing validTypeMap; a type with no
     * configured key gives an empty list.
     */
    private List<String> getFileExtList(UploadFileType fileType) {
        List<String> extList = new ArrayList<>();
        if(validTypeMap.containsKey(fileType.name())){
            extList.addAll(validTypeMap.get(fileType.name()));
        }
        return extList;
    }

    private String getExtension(String fileName) {
        // Uses the last dot, e.g. "a.tar.gz" gives "gz", and "name." gives an empty string.
        int index = fileName.lastIndexOf(".");
        if(index>=0) {
            return fileName.substring(index+1);
        } else {
            return "";
        }
    }
}
