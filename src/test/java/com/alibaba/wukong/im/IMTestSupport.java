package com.alibaba.wukong.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.auth.LwpService;

import com.alibaba.bee.DBManager;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.idl.im.models.SendMessageModel;

import image.BaseContent;
import image.ObjectGraphHolder;
import image.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.im.ImServer;
import standin.users.UserStore;

/**
 * The SDK as the app starts it (IMEngine.launch, then AuthService.login with the credentials the
 * forum site hands out), against the stand-in IM server on the loopback address; the other users
 * act through the stand-in's own API (server.chats().send(model, server.as(BOB)) and so on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class IMTestSupport {

    /** alice and bob of the user store stubs/data/users.json; carol: the third user of a group. */
    static final long ALICE = 10001L;
    static final long BOB = 10002L;

    protected Application app;
    protected ImServer server;
    protected final Events events = new Events();

    @Before
    public void startServerAndSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ImServer.start(new File("target/standin-im-test.p12"));
        write("hosts.txt", server.tcpUri() + "\n");
        write("media.txt", server.mediaUrl() + "\n" + server.privateMediaUrl() + "\n");
        new File(app.getFilesDir(), "certs").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "certs/default"));
        out.write(server.certificate());
        out.close();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        launch();
    }

    /** IMEngine.launch as in a new process. */
    protected void launch() throws Exception {
        newProcess();
        IMEngine.launch(app);
        IMEngine.setUserAvailable(true);
        IMEngine.getIMService(MessageService.class).addMessageListener(events);
    }

    /**
     * The SDK's statics as in a new process: otherwise they keep the first Application of the
     * test run, its database and its task runner (which hears of ended tasks on the main looper,
     * and each test starts that looper empty).
     */
    public static void newProcess() throws Exception {
        Doraemon.sContext = null;
        set(IMEngine.class, null, "mInitialized", false);
        set(ObjectGraphHolder.class, null, "sInit", false);
        set(AuthService.class, AuthService.getInstance(), "authProvider", null);
        set(Class.forName("com.alibaba.bee.DBManager$InstanceHolder"), null, "sInstance", newInstance(DBManager.class));
        set(TaskRunner.class, null, "instance", null);
    }

    /** Ends the link as the end of the process would: its sockets close. */
    protected void stopSdk() {
        LwpService.getInstance().onDestroy();
        server.dropLinks();
    }

    @After
    public void stopServerAndSdk() throws Exception {
        server.stop();
        stopSdk();
    }

    static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static UserStore.User user(long openId) {
        return UserStore.open().byImOpenId(openId);
    }

    /** AuthService.login with the user's IM credentials; the result (AuthInfo or "code reason"). */
    Object login(long openId, String secretToken) {
        UserStore.Im im = UserStore.open().im();
        LoginParam param = new LoginParam();
        param.openId = openId;
        param.domain = im.domain;
        param.appKey = im.appKey;
        param.secretToken = secretToken;
        return this.<AuthInfo>result(cb -> AuthService.getInstance().login(param, cb));
    }

    /** Logs in, and waits for the LOGIN broadcast to have reached the SDK too. */
    AuthInfo login(long openId) {
        final List<Intent> login = new CopyOnWriteArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                login.add(intent);
            }
        }, new IntentFilter("com.alibaba.wukong.auth.LOGIN"));
        Object result = login(openId, user(openId).imSecretToken);
        if (result instanceof Failure) {
            throw new AssertionError(result);
        }
        await(() -> !login.isEmpty());
        return (AuthInfo) result;
    }

    static <T> T service(Class<T> type) {
        return IMEngine.getIMService(type);
    }

    /** What the call hands its callback: the data, or a Failure ("code reason"). */
    <T> Object result(Consumer<Callback<T>> call) {
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        call.accept(new Callback<T>() {
            @Override
            public void onSuccess(T data) {
                result.add(new Object[] {data});
            }

            @Override
            public void onException(String code, String reason) {
                result.add(new Failure(code + " " + reason));
            }

            @Override
            public void onProgress(T data, int progress) {
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0) instanceof Object[] ? ((Object[]) result.get(0))[0] : result.get(0);
    }

    /** The data the call hands its callback; it fails on an exception. */
    @SuppressWarnings("unchecked")
    <T> T get(Consumer<Callback<T>> call) {
        Object result = result(call);
        if (result instanceof Failure) {
            throw new AssertionError(result);
        }
        return (T) result;
    }

    static class Failure {
        final String text;

        Failure(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** Waits for the condition, running the main looper, where the SDK's callbacks arrive. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A text message as a client sends it. */
    static SendMessageModel text(String cid, String text) {
        SendMessageModel model = new SendMessageModel();
        model.conversationId = cid;
        model.uuid = "u" + System.nanoTime();
        model.type = Message.MessageType.COMMON.typeValue();
        model.creatorType = Message.CreatorType.SELF.typeValue();
        model.contentType = 1;
        model.content = new BaseContent.TextContent(text).toString();
        return model;
    }

    static String text(Message message) {
        return ((MessageContent.TextContent) message.messageContent()).text();
    }

    /** The messages the SDK reports to a MessageListener. */
    static class Events implements MessageListener {
        final List<Message> added = new CopyOnWriteArrayList<Message>();
        final List<Message> changed = new CopyOnWriteArrayList<Message>();
        final List<Message> removed = new CopyOnWriteArrayList<Message>();

        @Override
        public void onAdded(List<Message> messages) {
            added.addAll(messages);
        }

        @Override
        public void onChanged(List<Message> messages) {
            changed.addAll(messages);
        }

        @Override
        public void onRemoved(List<Message> messages) {
            removed.addAll(messages);
        }
    }
}
