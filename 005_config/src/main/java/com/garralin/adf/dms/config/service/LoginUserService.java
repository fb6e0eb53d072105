/*
 * Declares one lookup that builds login user info from the incoming servlet request.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * <p/>Description:LoginUserService 用户集成接口
 */
public interface LoginUserService {

    LoginUserInfo getUserInfo(HttpServletRequest request);
}
