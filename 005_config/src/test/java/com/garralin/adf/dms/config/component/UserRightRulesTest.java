/*
 * Checks LoginUserHelper's admin rules and current-user lookup, and CustomKeyGenerator's cache
 * keys, with one shared UserRightProperties switched between plain and tenant mode. Admin role ids
 * are a comma list matched against the user's comma list; in tenant mode only the tenant admin
 * flag counts. A user already on the thread takes precedence over request headers. In tenant mode,
 * cache keys are prefixed with the tenant key and cannot be built without a user.
 */
package com.garralin.adf.dms.config.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.config.cache.CustomKeyGenerator;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.impl.LoginUserServiceImpl;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.HttpClientErrorException;

/** Who is admin, whose request it is, and whose cache entry it is, with and without tenants. */
class UserRightRulesTest {

    private UserRightProperties rights;
    private LoginUserHelper helper;
    private CustomKeyGenerator keyGenerator;

    @BeforeEach
    void setUp() {
        rights = new UserRightProperties();
        helper = new LoginUserHelper();
        ReflectionTestUtils.setField(helper, "userRightProperties", rights);
        // The real LoginUserServiceImpl is used here rather than a mock.
        ReflectionTestUtils.setField(helper, "loginUserService", new LoginUserServiceImpl());
        keyGenerator = new CustomKeyGenerator();
        ReflectionTestUtils.setField(keyGenerator, "userRightProperties", rights);
    }

    @AfterEach
    void tearDown() {
        // Clears the thread's user so that no test sees another test's user.
        ThreadLocalUtil.removeUser();
    }

    @Test
    void adminsAreNamedByRoleOrByTenantFlag() {
        rights.setAdminRoleId("7,9");
        LoginUserInfo user = new LoginUserInfo();
        // The shared role id 9 is enough to make this user an admin.
        user.setRoleId("3,9");
        assertThat(helper.isAdmin(user)).isTrue();
        // With " 9" the role no longer matches, so list entries are compared without trimming; a
        // null role id also gives false rather than an exception.
        user.setRoleId("3, 9");
        assertThat(helper.isSystemAdmin(user)).isFalse();
        user.setRoleId(null);
        assertThat(helper.isSystemAdmin(user)).isFalse();

        rights.setTenantEnabled(true);
        user.setRoleId("9");
        // In tenant mode a matching role alone is not enough; only the tenant admin flag makes the
        // user an admin.
        assertThat(helper.isAdmin(user)).isFalse();
        user.setTenantAdmin(true);
        assertThat(helper.isAdmin(user)).isTrue();
    }

    @Test
    void theRequestNamesTheUserUnlessTheThreadCarriesOne() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("userid", "u7");
        request.addHeader("roleid", "9");
        request.addHeader("X-Forwarded-For", "10.1.2.3");
        LoginUserInfo fromRequest = helper.getCurrentUser(request);
        assertThat(fromRequest.getUserId()).isEqualTo("u7");
        // No user name header is sent, yet the name comes back as admin.
        assertThat(fromRequest.getUserName()).isEqualTo("admin");
        assertThat(fromRequest.getRoleId()).isEqualTo("9");
        // The remote address is taken from the X-Forwarded-For header.
        assertThat(fromRequest.getRequestRemoteAddr()).isEqualTo("10.1.2.3");

        LoginUserInfo onThread = new LoginUserInfo();
        onThread.setUserId("task");
        ThreadLocalUtil.addCurrentUser(onThread);
        // A user on the thread is returned as the very same object, and the request headers are
        // ignored.
        assertThat(helper.getCurrentUser(request)).isSameAs(onThread);
    }

    @Test
    void cacheKeysCarryTheTenantKeyInTenantMode() throws Exception {
        Method method = String.class.getMethod("valueOf", Object.class);
        // Plain mode: the key is the method name followed by the arguments as a JSON array, as in
        // valueOf(["a",1]).
        assertThat(keyGenerator.generate(null, method, "a", 1)).isEqualTo("valueOf([\"a\",1])");

        rights.setTenantEnabled(true);
        // Tenant mode with no user on the thread throws instead of producing a key shared by all
        // tenants.
        assertThatThrownBy(() -> keyGenerator.generate(null, method, "a")).isInstanceOf(HttpClientErrorException.class);
        LoginUserInfo user = new LoginUserInfo();
        user.setTenantKey("t1");
        ThreadLocalUtil.addCurrentUser(user);
        // With tenant t1 the key becomes t1- followed by the plain-mode key.
        assertThat(keyGenerator.generate(null, method, "a")).isEqualTo("t1-valueOf([\"a\"])");
    }
}
