/*
 * Checks that the launch done in the base class's @Before registers each service, and that the
 * AuthService lookup returns the same instance as AuthService.getInstance.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.alibaba.wukong.auth.AuthService;

import org.junit.Test;

/**
 * IMEngine.launch in an Application, as the app's GlobalConfigure calls it (IMTestSupport).
 */
public class IMEngineTest extends IMTestSupport {

    @Test
    public void launchBuildsEveryService() {
        assertSame(AuthService.getInstance(), IMEngine.getIMService(AuthService.class));
        assertNotNull(IMEngine.getIMService(ConversationService.class));
        assertNotNull(IMEngine.getIMService(MessageService.class));
        assertNotNull(IMEngine.getIMService(MessageBuilder.class));
        assertNotNull(IMEngine.getIMService(UserService.class));
        assertNotNull(IMEngine.getIMService(CloudSettingService.class));
    }
}
