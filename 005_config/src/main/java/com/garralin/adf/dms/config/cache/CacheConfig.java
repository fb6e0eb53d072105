package com.garralin.adf.dms.config.cache;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

/**
 * 启用 @Cacheable 缓存（DictionaryCache、SystemParamCache 等，键由 customKeyGenerator 生成）；
 * 缓存实现由 Spring Boot 按 spring.cache.* 配置
 */
@Configuration
@EnableCaching
public class CacheConfig {
}
