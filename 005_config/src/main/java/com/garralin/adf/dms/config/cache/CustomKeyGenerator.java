/*
 * Builds Spring cache keys from the invoked method's name plus its arguments serialized to JSON
 * with fastjson2, and prefixes the current user's tenant key when tenant mode is on in
 * UserRightProperties.
 */
package com.garralin.adf.dms.config.cache;

import com.alibaba.fastjson2.JSON;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;

import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

/**
 * 自定义缓存key生成器
 */
@Component("customKeyGenerator")
public class CustomKeyGenerator implements KeyGenerator {

    @Resource
    private UserRightProperties userRightProperties;

    @Autowired
    public CustomKeyGenerator() {

    }

    @Override
    public Object generate(Object target, Method method, Object... params) {
        // A null tenant flag counts as off.
        if(Boolean.TRUE.equals(userRightProperties.getTenantEnabled())) {
            LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
            if(userInfo == null){
                // In tenant mode a key cannot be built without a logged-in user in the
                // thread-local, so the call fails with 401 rather than producing a key with no
                // tenant.
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "系统未登录");
            }
            // Example: tenant key t1, method findAll, params ("a", 2) gives t1-findAll(["a",2]).
            // The class name is not in the key, so same-named methods with equal arguments in
            // different beans produce equal keys.
            return userInfo.getTenantKey() + "-" + method.getName() + "(" + JSON.toJSONString(params) + ")";
        }else {
            return method.getName() + "(" + JSON.toJSONString(params) + ")";
        }
    }

}
