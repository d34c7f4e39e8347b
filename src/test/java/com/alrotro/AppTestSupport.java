package com.alrotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.auth.LwpService;

import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.IMTestSupport;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.user_login.LoginActivity;

import image.BaseContent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;


import standin.forum.ForumSite;
import standin.im.ImServer;
import standin.im.RpcError;
import standin.users.UserStore;

/**
 * The program as it runs (GlobalConfigure, the manifest's activities) against the stand-ins on
 * this machine: each test gets the forum site, on a copy of stubs/data, and the IM server, both on
 * free ports, and the app is pointed at them through its settings (the configure pref websiteurl,
 * files/hosts.txt, files/certs/default and files/media.txt). The helpers drive activities as a
 * user would and wait on the stand-ins' state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected GlobalConfigure app;
    protected ForumSite site;
    protected ImServer im;
    private Path data;

    @Before
    public void startStandIns() throws Exception {
        app = (GlobalConfigure) RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory(new File("target").toPath(), "standin-data");
        try (Stream<Path> seed = Files.list(new File("stubs/data").toPath())) {
            for (Path p : (Iterable<Path>) seed::iterator) {
                Files.copy(p, data.resolve(p.getFileName()));
            }
        }
        // the IM server reads the user store of the settings
        System.setProperty(UserStore.DATA_DIR_PROPERTY, data.toString());
        site = ForumSite.start(0, data.toFile());
        im = ImServer.start(new File("target/standin-im-test.p12"));

        app.getConfigureService().setWebsiteURL(site.baseUrl());
        // the official server's URL is a build setting alone (res/xml/app_build_configure.xml)
        set(GlobalConfigure.class, app, "mphpwindUrl", site.baseUrl());
        write("hosts.txt", (im.tcpUri() + "\n").getBytes("UTF-8"));
        write("media.txt", (im.mediaUrl() + "\n" + im.privateMediaUrl() + "\n").getBytes("UTF-8"));
        new File(app.getFilesDir(), "certs").mkdirs();
        write("certs/default", im.certificate());
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        relaunchIM();
    }

    /**
     * IMEngine.launch as GlobalConfigure.onCreate calls it, now that the IM settings are written:
     * the SDK's statics keep the first Application of the process, so they start over.
     */
    private void relaunchIM() throws Exception {
        LwpService.getInstance().onDestroy();
        IMTestSupport.newProcess();
        IMEngine.launch(app);
    }

    @After
    public void stopStandIns() throws Exception {
        app.getBackThreadManager().close();
        LwpService.getInstance().onDestroy();
        im.stop();
        ForumSite.stop();
        System.clearProperty(UserStore.DATA_DIR_PROPERTY);
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    protected static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Writes a file of the app's files directory. */
    protected File write(String name, byte[] bytes) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    protected UserStore.User user(String name) {
        return site.users().byName(name);
    }

    /** The single chat of the two users on the IM stand-in. */
    protected String chatId(String a, String b) {
        long x = user(a).imOpenId, y = user(b).imOpenId;
        return Math.min(x, y) + ":" + Math.max(x, y);
    }

    /** The user sends the content (an image.BaseContent) to the other in their single chat, as his own client does. */
    protected void sendAs(String from, String to, MessageContent content) {
        SendMessageModel model = new SendMessageModel();
        model.conversationId = chatId(from, to);
        model.uuid = "u" + System.nanoTime();
        model.type = Message.MessageType.COMMON.typeValue();
        model.creatorType = Message.CreatorType.SELF.typeValue();
        model.contentType = content.type();
        model.content = content.toString();
        im.chats().send(model, im.as(user(from).imOpenId));
    }

    /** The messages of the single chat as the user's own client lists them, oldest first: their contents (none before its first). */
    protected List<MessageContent> received(String name, String from) {
        List<MessageContent> contents = new ArrayList<>();
        try {
            for (MessageModel m : im.chats().listMessages(chatId(name, from), true, 0L, 100, im.as(user(name).imOpenId))) {
                contents.add(BaseContent.parseContent(m.baseMessage.contentType, m.baseMessage.content));
            }
        } catch (RpcError noChatYet) {
        }
        return contents;
    }

    /**
     * Logs in through the login screen with the user's name and password from the user store
     * (no captcha asked); the login screen, finished.
     */
    protected LoginActivity loginAs(String name) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.username_text, name);
        type(login, R.id.password_text, user(name).password);
        click(login, R.id.login_button);
        await(login::isFinishing);
        return login;
    }

    /** Whether the main screen's message page is signed in to IM (the page is marked loaded). */
    @SuppressWarnings("unchecked")
    protected static boolean signedIn(MainActivity main) {
        try {
            Field field = MainActivity.class.getDeclaredField("mwebInitList");
            field.setAccessible(true);
            return ((List<Boolean>) field.get(main)).get(5);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The user logs in and opens the main screen's message page, which signs in to IM; the main screen. */
    protected MainActivity messagePage(String name) {
        loginAs(name);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.message_layout);
        await(() -> signedIn(main));
        return main;
    }

    /** Starts the activity as the system does (created, started, resumed and shown). */
    protected <A extends Activity> A start(Class<A> type) {
        return start(type, new Intent(app, type));
    }

    protected <A extends Activity> A start(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one and starts that one; null if none came. */
    protected Activity next(Activity from) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(type, intent);
    }

    /** Hands the finished activity's result back to the activity that started it for a result. */
    protected void returnResult(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 15 s) for the condition, running the main looper, where replies arrive. */
    protected void await(BooleanSupplier condition) {
        IMTestSupport.await(condition);
    }

    /** The first view of the type in the tree, or null. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The object that the activity's page calls as NativeInterface. */
    protected Object bridge(Activity activity) {
        return shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("NativeInterface");
    }

    /** Ends the loading of the activity's page as the WebView does (its client is told); the page's view. */
    protected WebView pageLoaded(Activity activity) {
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        idle();
        return page;
    }

    /** A picture file: a PNG of one colour. */
    protected static File picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The device's media provider, with an empty gallery. */
    @Before
    public void startMediaStore() {
        Gallery.pictures.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** Puts pictures, newest first, into the device's gallery (MediaStore's images). */
    protected static File[] gallery(int... colors) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        for (int color : colors) {
            Gallery.pictures.add(picture(new File(dir, "gallery" + Gallery.pictures.size() + ".png"), color));
        }
        return Gallery.pictures.toArray(new File[0]);
    }

    /** Takes a picture as the camera app does, into the output of the activity's capture request. */
    protected void takePicture(Activity activity, int color) throws Exception {
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(Gallery.pictures.get((int) ContentUris.parseId(output) - 1))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * MediaStore's images as a device's media provider holds them: _id and _data of each, and the
     * files scanned in (as a file:// capture output is).
     */
    public static class Gallery extends ContentProvider {
        public static final List<File> pictures = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < pictures.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < row.length; c++) {
                    row[c] = projection[c].equals(MediaStore.Images.Media._ID) ? (Object) (i + 1L) : pictures.get(i).getPath();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            pictures.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size()));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
