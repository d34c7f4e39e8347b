package com.alibaba.wukong.im;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.auth.AuthService;

import image.ObjectGraphHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * IMEngine.launch in an Application, as the app's GlobalConfigure calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IMEngineTest {

    @Before
    public void resetStatics() throws Exception {
        // Robolectric makes a new Application per test, the SDK's statics keep the first one
        Doraemon.sContext = null;
        set(IMEngine.class, null, "mInitialized", false);
        set(ObjectGraphHolder.class, null, "sInit", false);
        set(AuthService.class, AuthService.getInstance(), "authProvider", null);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void launchBuildsEveryService() {
        IMEngine.launch(RuntimeEnvironment.getApplication());
        IMEngine.setUserAvailable(true);

        assertSame(AuthService.getInstance(), IMEngine.getIMService(AuthService.class));
        assertNotNull(IMEngine.getIMService(ConversationService.class));
        assertNotNull(IMEngine.getIMService(MessageService.class));
        assertNotNull(IMEngine.getIMService(MessageBuilder.class));
        assertNotNull(IMEngine.getIMService(UserService.class));
        assertNotNull(IMEngine.getIMService(CloudSettingService.class));
    }
}
