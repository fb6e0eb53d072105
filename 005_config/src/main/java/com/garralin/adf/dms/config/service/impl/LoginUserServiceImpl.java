/*
 * Builds the current user from request headers. User name and id default to "admin" and are
 * replaced only by non-empty "username" and "userid" headers. Client IP and user agent are
 * recorded as well.
 */
package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.common.util.HttpServletUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class LoginUserServiceImpl implements LoginUserService {

    @Override
    public LoginUserInfo getUserInfo(HttpServletRequest request) {
        LoginUserInfo userInfo = new LoginUserInfo();
        userInfo.setUserName("admin");
        userInfo.setUserId("admin");
        userInfo.setRequestRemoteAddr(HttpServletUtil.getClientIP(request));
        userInfo.setRequestUserAgent(request.getHeader("User-Agent"));
        if (StringUtil.isNotEmpty(request.getHeader("username"))){
            userInfo.setUserName(request.getHeader("username"));
        }
        if (StringUtil.isNotEmpty(request.getHeader("userid"))){
            userInfo.setUserId(request.getHeader("userid"));
        }
        // The role comes from the "role" header, falling back to "roleid" when "role" is absent or
        // empty. The result may be null.
        String role = request.getHeader("role");
        if (role == null || role.isEmpty()){
            role = request.getHeader("roleid");
        }
        userInfo.setRoleId(role);
        return userInfo;
    }
}
