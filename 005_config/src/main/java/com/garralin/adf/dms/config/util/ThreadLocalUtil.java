/*
 * Keeps the logged-in user for each thread. getCurrentUser returns null until addCurrentUser is
 * called on that thread, and removeUser clears the value, so a reused thread does not keep the
 * previous user.
 */
package com.garralin.adf.dms.config.util;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

public class ThreadLocalUtil {

  private static final ThreadLocal<LoginUserInfo> userThreadLocal = new ThreadLocal<>();

  public static void addCurrentUser(LoginUserInfo user){
    userThreadLocal.set(user);
  }

  public static LoginUserInfo getCurrentUser(){
    return userThreadLocal.get();
  }

  public static void removeUser(){
    userThreadLocal.remove();
  }

}
