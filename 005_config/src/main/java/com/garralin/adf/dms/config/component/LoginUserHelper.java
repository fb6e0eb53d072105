/*
 * Resolves the current login user and decides admin rights. getCurrentUser takes the user already
 * held in the thread-local and only asks LoginUserService for this request when none is there.
 * isAdmin applies the tenant-admin rule in tenant mode and the system-admin rule otherwise.
 * isSystemAdmin matches the user's comma-separated role ids against the configured admin role ids.
 */
package com.garralin.adf.dms.config.component;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class LoginUserHelper {

    @Resource
    private UserRightProperties userRightProperties;

    @Resource
    private LoginUserService loginUserService;

    //获取当前登录用户
    public LoginUserInfo getCurrentUser(HttpServletRequest request) {
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        if(userInfo == null){
            //从接口获取用户信息
            userInfo = loginUserService.getUserInfo(request);
        }
        return userInfo;
    }

    //判断是否为管理员
    public boolean isAdmin(LoginUserInfo userInfo) {
        // In tenant mode only the tenant-admin flag counts, and a null flag means not admin.
        if (Boolean.TRUE.equals(userRightProperties.getTenantEnabled())) {
            //如果是多租户模式，判断是否为租户管理员
            return Boolean.TRUE.equals(userInfo.getTenantAdmin());
        } else {
            //判断是否为系统管理员
            return isSystemAdmin(userInfo);
        }
    }

    //判断是否为系统管理员
    public boolean isSystemAdmin(LoginUserInfo userInfo) {
        // A user with no role ids is never a system admin.
        if(userInfo.getRoleId() == null){
            return false;
        }
        // Tokens are compared exactly after splitting on commas, with no trimming: roles "r1,r2"
        // match admin ids "r2", but " r2" would not.
        List<String> roleIdList = Arrays.asList(userInfo.getRoleId().split(","));
        // With no admin role ids configured, no user is a system admin.
        if (userRightProperties.getAdminRoleId() != null) {
            String[] adminRoleIdList = userRightProperties.getAdminRoleId().split(",");
            for (String adminRoleId : adminRoleIdList) {
                if (roleIdList.contains(adminRoleId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
