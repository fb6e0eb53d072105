/*
 * Builds two OpenAPI 3 documentation groups: one for the API package minus the charts package, and
 * one for the charts package alone, both switched on only by swagger.enabled. As a bean
 * implementing springfox's model-property and operation plugin interfaces, the class also rewrites
 * generated descriptions. When a property's ApiModelProperty notes, or a parameter's first
 * allowable value, names an enum class, getEnumDesc renders that enum's constants and the text is
 * appended to the description. Those descriptions live in private builder fields, so both plugins
 * reach them by reflection. They leave the text unchanged when a field or class cannot be found.
 */
package com.garralin.adf.dms.api.config;

import com.fasterxml.classmate.TypeResolver;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasDatasetDTO;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasFeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.GroupDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.RasterDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoMosaicDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;
import com.garralin.adf.gis.basic.IEnum;

import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.util.ReflectionUtils;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.OperationBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.PropertySpecificationBuilder;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.Annotations;
import springfox.documentation.service.AllowableListValues;
import springfox.documentation.service.AllowableValues;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Parameter;
import springfox.documentation.service.RequestParameter;
import springfox.documentation.service.StringVendorExtension;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelPropertyBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelPropertyContext;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
@Import({ BeanValidatorPluginsConfiguration.class })
public class AdfSwaggerConfig implements ModelPropertyBuilderPlugin, OperationBuilderPlugin {
    private static final Logger log = LoggerFactory.getLogger(AdfSwaggerConfig.class);

    private final static String title = "adf-gis接口文档";
    private final static String version = "5.x"; // 版本
    private final static String groupName = "adf-gis-" + version; // 分组名称
    private final static String basePackage = "com.garralin.adf.dms.api"; // 扫描api包
    private final static String chartsGroupName = "adf-gis-charts-" + version; // 分组名称
    private final static String chartsPackage = "com.garralin.adf.dms.api.action.charts"; // 扫描charts包

    private final static String webSite = "http://www.vendor.example/"; // 网站
    private final static String description = "服务接口说明和在线测试"; // 描述

    //docs控制开关
    @Value("${swagger.enabled:false}") //默认不开启
    private Boolean enabled;

    // Supplied by constructor injection; used only to resolve the extra model classes registered
    // on the main Docket.
    private final TypeResolver typeResolver;

    @Autowired
    public AdfSwaggerConfig(TypeResolver typeResolver) {
        this.typeResolver = typeResolver;
    }

    // 用来定制api的基本信息
    @Bean
    public Docket createAdfRestApi() {
        // additionalModels adds these DTO schemas to the group even when no endpoint signature
        // references them directly.
        return new Docket(DocumentationType.OAS_30).enable(enabled).apiInfo(apiInfo())
                .groupName(groupName)
                .select()
                .apis(input -> {
                    //将chart的排除
                    Package pt = input.declaringClass().getPackage();
                    // 可能为null，如int类型的函数
                    if(pt == null)
                        return false;
                    // A controller in com.garralin.adf.dms.api.action.datasource is kept. One in
                    // com.garralin.adf.dms.api.action.charts.* matches both prefixes and is
                    // excluded, so charts endpoints appear only in the charts group.
                    String packageName = pt.getName();
                    // 通过包名判断
                    return packageName.startsWith(basePackage) && !packageName.startsWith(chartsPackage);
                })
                .paths(PathSelectors.any())
                .build()
                .additionalModels(typeResolver.resolve(FeatureClassDTO.class), typeResolver.resolve(FeatureDatasetDTO.class),
                        typeResolver.resolve(MosaicDatasetDTO.class), typeResolver.resolve(TableDatasetDTO.class),
                        typeResolver.resolve(TableViewDTO.class), typeResolver.resolve(GroupDatasetDTO.class),
                        typeResolver.resolve(DatumDatasetDTO.class), typeResolver.resolve(GeoDatumDatasetDTO.class),
                        typeResolver.resolve(GeoMosaicDatumDatasetDTO.class), typeResolver.resolve(ModelDatasetDTO.class),
                        typeResolver.resolve(ServiceDatasetDTO.class), typeResolver.resolve(TileDatasetDTO.class),
                        typeResolver.resolve(RasterDatasetDTO.class), typeResolver.resolve(AtlasDatasetDTO.class),
                        typeResolver.resolve(AtlasFeatureClassDTO.class), typeResolver.resolve(ResCatalogDataNodeDTO.class));
    }

    // 用来定制api的基本信息
    @Bean
    public Docket createChartsRestApi() {
        // Uses springfox's own package selector, the mirror image of the exclusion in the main
        // group.
        return new Docket(DocumentationType.OAS_30).enable(enabled).apiInfo(chartsApiInfo())
                .groupName(chartsGroupName)
                .select()
                .apis(RequestHandlerSelectors.basePackage(chartsPackage))
                .paths(PathSelectors.any()).build();
    }

    // 用来创建api的基本信息（展示在文档的页面上）
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(title)
                .description(description)
                .termsOfServiceUrl(webSite)
                .version(version)
                .build();
    }

    // 用来定制图表接口文档的信息
    private ApiInfo chartsApiInfo() {
        return new ApiInfoBuilder()
                .title("adf-gis图表接口文档")
                .description(description)
                .termsOfServiceUrl(webSite)
                .version(version)
                .build();
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        // Accepting every documentation type means the enabled checks inside the apply methods are
        // the only gate on the description rewriting.
        return true;
    }

    @Override
    public void apply(ModelPropertyContext context) {
        // When docs are off, both Dockets are disabled, so the reflective rewriting is skipped as
        // well.
        if(!enabled)
            return;
        if (context.getBeanPropertyDefinition().isPresent()) {
            //从字段上获取注解
            Optional<ApiModelProperty> annotation = Annotations.
                    findPropertyAnnotation(context.getBeanPropertyDefinition().get(), ApiModelProperty.class);

            //判断字段是否存在注解
            if (annotation != null && annotation.isPresent() && !StringUtil.isEmpty(annotation.get().notes())) {

                //得到该注解上子 note的值，里面保存的是自定义枚举的包名+类名
                String displayValues = getEnumDesc(annotation.get().notes());
                // Null means the notes text is not a loadable enum class name, so plain notes
                // leave the description untouched.
                if(displayValues == null)
                    return;
                // For an IEnum whose constants have value/desc 1/"a" and 2/"b", this becomes "
                // (1-a; 2-b)".
                String joinText = " (" + displayValues + ")";

                try {
                    PropertySpecificationBuilder propertySpecificationBuilder = context.getSpecificationBuilder();
                    //反射获取属性
                    Field field = ReflectionUtils.findField(propertySpecificationBuilder.getClass(), "description");
                    if(field == null)
                        return;
                    ReflectionUtils.makeAccessible(field);
                    Object value = ReflectionUtils.getField(field,propertySpecificationBuilder);
                    //给属性设置新值
                    ReflectionUtils.setField(field,propertySpecificationBuilder,value + joinText);
                } catch (Exception e) {
                    // Only the message is logged and the exception is swallowed, so one failing
                    // property does not stop documentation generation.
                    log.error(e.getMessage());
                }
            }
        }
    }

    @Override
    public void apply(OperationContext context) {
        if(!enabled)
            return;
        try {
            //设置order
            OperationBuilder builder = context.operationBuilder();
            // builder.build() produces a throwaway Operation just to read the summary. The
            // ApiOperation value, such as "05-创建瓦片数据集", becomes the x-order extension, carrying
            // its numeric prefix.
            context.operationBuilder().extensions(Arrays.asList(new StringVendorExtension("x-order", builder.build().getSummary())));

            // Both parameter collections are private builder fields. Allowable values from
            // ApiImplicitParam are read from the legacy Parameter list, while the description that
            // is rewritten belongs to the matching RequestParameter.
            Field fRequestParameters = ReflectionUtils.findField(builder.getClass(), "requestParameters");
            if(fRequestParameters == null)
                return;
            ReflectionUtils.makeAccessible(fRequestParameters);
            // Unchecked casts: a field holding some other type throws ClassCastException into the
            // catch below.
            Set<RequestParameter> requestParameters = (Set<RequestParameter>) ReflectionUtils.getField(fRequestParameters, builder);
            if(requestParameters == null)
                return;

            Field fParameters = ReflectionUtils.findField(builder.getClass(), "parameters");
            if(fParameters == null)
                return;
            ReflectionUtils.makeAccessible(fParameters);
            List<Parameter> parameters = (List<Parameter>) ReflectionUtils.getField(fParameters, builder);
            if(parameters == null)
                return;

            for (RequestParameter requestParameter : requestParameters) {
                // Matched by name; the first legacy parameter with that name wins, and a request
                // parameter with no legacy counterpart is skipped.
                Parameter legacyParameter =
                        parameters.stream().filter(p -> p.getName().equals(requestParameter.getName())).findFirst().orElse(null);
                if(legacyParameter == null)
                    continue;
                AllowableValues allowableValues = legacyParameter.getAllowableValues();
                // instanceof is already false for null; only list-style allowable values can carry
                // a class name.
                if (allowableValues != null && allowableValues instanceof AllowableListValues) {
                    AllowableListValues listValues = (AllowableListValues) allowableValues;
                    if (listValues.getValues() == null || listValues.getValues().size() == 0)
                        continue;
                    // The first allowable value is read as an enum class name, for example
                    // allowableValues = "com.garralin.adf.gis.tile.TileType" on the types query
                    // parameter.
                    String notes = listValues.getValues().get(0);
                    if(StringUtil.isEmptyOrWhiteSpace(notes))
                        continue;
                    String displayValues = getEnumDesc(notes);
                    if(displayValues == null)
                        continue;
                    Field fieldDescription = ReflectionUtils.findField(requestParameter.getClass(), "description");
                    if(fieldDescription == null)
                        continue;
                    ReflectionUtils.makeAccessible(fieldDescription);
                    Object value = ReflectionUtils.getField(fieldDescription,requestParameter);
                    // Unlike the property path, no space is inserted, so "空间数据集类型" becomes
                    // "空间数据集类型(1-a; 2-b)" for the enum in the earlier example.
                    ReflectionUtils.setField(fieldDescription,requestParameter,value + "(" + displayValues + ")");
                }
            }
        }catch(Exception e){
            // Failures only print a stack trace. Parameters rewritten before the exception keep
            // their new descriptions, and the rest stay unchanged.
            e.printStackTrace();
        }
    }

    //根据类名拼接描述
    private String getEnumDesc(String enumClassStr) {
        // Returns null for any name that is not a loadable class, or whose class is not an enum;
        // every caller treats null as "leave the description alone".
        Class<?> clazz;
        try {
            // Class.forName throws for unknown names, so ordinary notes text lands here, and any
            // such exception maps to null.
            clazz = Class.forName(enumClassStr);
        } catch(Exception e) {
            return null;
        }
        // getEnumConstants returns null for non-enum classes, which rules them out here.
        Object[] values = clazz.getEnumConstants();
        if(null == values)
            return null;
        if (Enum.class.isAssignableFrom(clazz)) {
            values = clazz.getEnumConstants();
        }
        if (null == values) {
            return null;
        }
        List<String> descriptionList;
        // IEnum constants render as value-desc and others via toString, which for an enum is the
        // constant name unless overridden. An enum with no constants yields an empty string, not
        // null.
        if (IEnum.class.isAssignableFrom(clazz)) {
            descriptionList = ListUtil.convertAll(values, t->((IEnum)t).getValue() + "-" + ((IEnum)t).getDesc());
        } else {
            descriptionList = ListUtil.convertAll(values, Object::toString);
        }
        return String.join("; ",descriptionList);
    }
}
