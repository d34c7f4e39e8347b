package com.alibaba.wukong.im;

import android.content.Context;

import com.alibaba.bee.DBManager;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.AuthConstants;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.base.AppStatusTracker;
import com.alibaba.wukong.im.base.AuthStatusReceiver;
import com.alibaba.wukong.im.push.IMPush;
import com.selrovel.protocol.media.MediaIdManager;

import image.ObjectGraphHolder;
import com.alibaba.wukong.im.context.IMContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * IM引擎
 */
public class IMEngine
{
    /**
     * 获取服务
     *
     * @param clazz 服务接口类
     * @return 服务实例
     */
    public static <T> T getIMService(Class<T> clazz)
    {
        // Throws before launch has completed; once launched, lookup goes through
        // ObjectGraphHolder.
        verify();
        return ObjectGraphHolder.get(clazz);
    }

    @Inject
    protected static IMPush sIMPush;
    @Inject
    protected static IMContext sIMContext;
    @Inject
    protected static AuthStatusReceiver sAuthReceiver;

    /**
     * 启动IM引擎
     *
     * @param context 上下文
     */
    public static synchronized void launch(Context context)
    {
        // Repeat calls do nothing. The method is synchronized, so two threads cannot both run the
        // setup.
        if (!mInitialized)
        {
            // Each later step depends on this context setup, so the order matters.
            Doraemon.init(context);
            WKManager.setVersion("im", IMConstants.VERSION.SDK_INT);

            AuthService.getInstance().init(context);
            DBManager.getInstance().init(context);
            DBManager.getInstance().setCryptEnabled(true);

            ObjectGraphHolder.init(context.getApplicationContext());
            AppStatusTracker.init();
            setMediaDomain(context);
            // Set only after every step returns. If any step throws, the flag stays false and the
            // next launch repeats all steps.
            mInitialized = true;
        }
    };

    private static boolean mInitialized = false;

    /**
     * The media servers, whose base URLs MediaIdManager makes the download URLs of media ids
     * with, are a setting: files/media.txt, the public one on its first line and the private one
     * on the second. Without it the default ones stay.
     */
    private static void setMediaDomain(Context context) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(context.getFilesDir(), "media.txt")));
            try {
                String publicHost = in.readLine();
                String privateHost = in.readLine();
                MediaIdManager.setDefaultDomain(publicHost, privateHost != null ? privateHost : publicHost);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // no setting
        }
    }

    private static void verify()
    {
        if (!mInitialized) throw new RuntimeException("please call IMEngine.launch method first");
    }

    /**
     * 设置线程池
     *
     * @param pool 线程池
     */
    public static void setThreadPool(Executor pool)
    {
        // This call does not check launch state; sIMContext must already be injected, or it is
        // null here.
        sIMContext.setExecutor(pool);
    }

    /**
     * 设置开发环境
     *
     * @param env   开发环境
     */
    public static void setEnvironment(AuthConstants.Environment env)
    {
        WKManager.setEnvironment(env);
    }

    /**
     * Only writes IMConstants.USER_AVAILABLE; it does not require launch.
     */
    public static void setUserAvailable(boolean enabled) {
        IMConstants.USER_AVAILABLE = enabled;
    }
}
