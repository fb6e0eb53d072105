/*
 * Publishes an OpenAPI 3.0 document for the request handlers under the base package, and adds enum
 * listings to descriptions as a Springfox model-property and operation plugin. A model property
 * whose @ApiModelProperty notes, or a parameter whose first allowable value, names a loadable enum
 * class gets that enum's constants appended to its description. getEnumDesc builds the text, and
 * the description fields are rewritten by reflection on Springfox's builder and parameter objects.
 * Both hooks do nothing unless swagger.enabled is true, the same flag that switches the Docket on.
 * Each operation also gets an x-order extension holding its summary.
 */
package com.garralin.adf.dms.api.config;

import com.fasterxml.classmate.TypeResolver;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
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

/**
 * @Description: swagger接口文档配置
 */
@Configuration
//引入BeanValidatorPluginsConfiguration，使validation注解体现在接口文档中
@Import({BeanValidatorPluginsConfiguration.class})
public class SwaggerConfig implements ModelPropertyBuilderPlugin, OperationBuilderPlugin {

    // Only the model-property hook logs through this; the operation hook prints stack traces
    // instead.
    private static final Logger log = LoggerFactory.getLogger(SwaggerConfig.class);

    // These constants feed the Docket and ApiInfo; the group name is built from the version, so
    // "4.x" gives the group "adf-gis-4.x".
    private final static String title = "adf-gis接口文档";
    private final static String version = "4.x";
    private final static String groupName = "adf-gis-" + version;
    private final static String basePackage = "com.garralin.adf";
    private final static String webSite = "http://www.vendor.example/";
    private final static String description = "服务接口说明和在线测试";

    // Falls back to false when the property is absent, which disables the Docket and turns both
    // plugin hooks into no-ops.
    @Value("${swagger.enabled:false}")
    private Boolean enabled;

    // Resolves the dataset DTO classes so they can be registered as extra models.
    private final TypeResolver typeResolver;

    @Autowired
    public SwaggerConfig(TypeResolver typeResolver){
        this.typeResolver = typeResolver;
    }

    @Bean
    public Docket createAdfRestApi() {
        // additionalModels puts the five dataset DTOs into the schemas even when no handler
        // signature references them directly.
        return new Docket(DocumentationType.OAS_30)
                .enable(this.enabled)
                .apiInfo(apiInfo())
                .groupName(groupName)
                .select()
                .apis(RequestHandlerSelectors.basePackage(basePackage))
                .paths(PathSelectors.any())
                .build()
                .additionalModels(typeResolver.resolve(FeatureClassDTO.class), typeResolver.resolve(FeatureDatasetDTO.class), typeResolver.resolve(MosaicDatasetDTO.class),
                        typeResolver.resolve(TableDatasetDTO.class), typeResolver.resolve(TableViewDTO.class));
    }

    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(title)
                .description(description)
                .termsOfServiceUrl(webSite)
                .version(version)
                .build();
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        // Accepting every documentation type means both hooks run for whatever document Springfox
        // builds.
        return true;
    }

    //接口文档里定义了一些类型，在前端swagger和postman里相应属性后面显示具体的描述
    @Override
    public void apply(ModelPropertyContext context) {
        // Called once per model property, so the flag is checked on each call.
        if(!enabled){
            return;
        }
        //ModelPropertyBuilderPlugin实现方法用于接口文档的model里属性的设置
        if (!context.getBeanPropertyDefinition().isPresent()) {
            return;
        }
        // 获取字段上@ApiModelProperty注解
        Optional<ApiModelProperty> annotation = Annotations.findPropertyAnnotation(
                context.getBeanPropertyDefinition().get(), ApiModelProperty.class);

        // The notes text is treated as a fully qualified class name rather than free text; blank
        // notes end the hook.
        if (annotation == null || !annotation.isPresent() || StringUtil.isEmpty(annotation.get().notes())) {
            return;
        }

        // A null result means the notes did not load as a class or the class has no constants, and
        // the description is left as it is.
        String displayValues = getEnumDesc(annotation.get().notes());
        if (displayValues == null) {
            return;
        }

        // For example, a description "Status" on an enum with constants A and B that does not
        // implement IEnum becomes "Status (A; B)".
        String joinText = " (" + displayValues + ")";

        try {
            PropertySpecificationBuilder propertySpecificationBuilder = context.getSpecificationBuilder();
            // The description is changed through its private field on the specification builder;
            // if the field does not exist, the property is silently left alone.
            Field description = ReflectionUtils.findField(propertySpecificationBuilder.getClass(), "description");
            if(description == null){
                return;
            }
            ReflectionUtils.makeAccessible(description);
            Object value = ReflectionUtils.getField(description, propertySpecificationBuilder);
            ReflectionUtils.setField(description, propertySpecificationBuilder, value + joinText);
        } catch (Exception e) {
            // Only the message is logged and the property keeps its original description.
            log.error(e.getMessage());
        }
    }

    @Override
    public void apply(OperationContext context) {
        // Called once per operation; the same flag gate as the model-property hook.
        if(!enabled){
            return;
        }
        //接口文档里参数上根据allowableValues里的枚举类型在描述后面显示具体的枚举值说明
        try{
            // The builder is built here only to read the summary collected so far, which becomes
            // the x-order value.
            OperationBuilder operationBuilder = context.operationBuilder();
            //以接口summary作为x-order扩展
            context.operationBuilder().extensions(Arrays.asList(
                    new StringVendorExtension("x-order", operationBuilder.build().getSummary())
            ));
            // requestParameters holds the parameters whose descriptions are rewritten, while the
            // legacy parameters list read below carries the allowable values; both are private, so
            // a missing field ends the hook.
            Field requestParametersField = ReflectionUtils.findField(operationBuilder.getClass(), "requestParameters");
            if(requestParametersField == null){
                return;
            }

            ReflectionUtils.makeAccessible(requestParametersField);
            Set<RequestParameter> requestParameters = (Set<RequestParameter>)ReflectionUtils.getField(requestParametersField, operationBuilder);

            Field parametersField = ReflectionUtils.findField(operationBuilder.getClass(), "parameters");
            if(parametersField == null){
                return;
            }
            ReflectionUtils.makeAccessible(parametersField);
            List<Parameter> list = (List<Parameter>)ReflectionUtils.getField(parametersField, operationBuilder);
            if(list == null){
                return;
            }
            // Each request parameter is paired with the first legacy parameter of the same name;
            // an unmatched one is skipped.
            for (RequestParameter currentParameter : requestParameters) {
                //RequestParameter没有AllowableValues属性，从同名的Parameter中获取
                Parameter oldParameter = list.stream().filter(p -> p.getName().equals(currentParameter.getName())).findFirst().orElse(null);
                if(oldParameter == null){
                    continue;
                }

                // Only list-style allowable values are considered; ranges and other kinds are
                // skipped.
                if(!(oldParameter.getAllowableValues() instanceof AllowableListValues)){
                    continue;
                }
                AllowableListValues allowableValues = (AllowableListValues) oldParameter.getAllowableValues();
                if(allowableValues == null || allowableValues.getValues() == null || allowableValues.getValues().size() == 0){
                    continue;
                }
                // Only the first allowable value is used, and it must be the fully qualified name
                // of an enum class.
                String allowableValue = allowableValues.getValues().get(0);
                if(StringUtil.isEmptyOrWhiteSpace(allowableValue)){
                    continue;
                }

                String displayValues = getEnumDesc(allowableValue);
                if(displayValues == null){
                    continue;
                }
                // The parameter already held in the set is changed in place; unlike the model hook
                // no space is added, so "Status" becomes "Status(A; B)".
                Field description = ReflectionUtils.findField(currentParameter.getClass(), "description");
                if(description == null){
                    continue;
                }
                ReflectionUtils.makeAccessible(description);
                Object value = ReflectionUtils.getField(description, currentParameter);
                ReflectionUtils.setField(description, currentParameter, value + "(" + displayValues + ")");
            }
        } catch (Exception e){
            // Any exception abandons the remaining parameters of this operation, though earlier
            // ones keep their changes.
            e.printStackTrace();
        }
    }

    // Returns null unless the name loads as a class with enum constants; Class.forName also
    // initializes the class, and any failure to load is swallowed.
    private String getEnumDesc(String enumClassStr) {
        Class<?> clazz;
        try {
            clazz = Class.forName(enumClassStr);
        } catch (Exception e) {
            return null;
        }

        // getEnumConstants gives null for classes that are not enums, which stops plain classes
        // here.
        Object[] enumConstants = clazz.getEnumConstants();
        if (null == enumConstants) {
            return null;
        }

        // 获取枚举实例
        if (Enum.class.isAssignableFrom(clazz)) {
            enumConstants = clazz.getEnumConstants();
        }

        if (null == enumConstants) {
            return null;
        }

        List<String> displayValues;
        // 判断是否实现了IEnum接口
        if (IEnum.class.isAssignableFrom(clazz)) {
            displayValues = ListUtil.convertAll(enumConstants, item -> ((IEnum) item).getValue() + "-" + ((IEnum) item).getDesc());
        } else {
            displayValues = ListUtil.convertAll(enumConstants, Object::toString);
        }
        // Entries are separated by "; ", for example "1-Point; 2-Line".
        return String.join("; ", displayValues);
    }
}
