/*
 * Runs the SDK's link against an ImServer started for each test, entered through AuthService.init
 * after the server's URI is written to files/hosts.txt and its certificate to files/certs/default.
 * The tests cover login, the keep-alive heartbeat, pushes, reconnecting, media uploads, merged
 * cached RPC calls, and the two-process mode, where LWPService on the app side reaches
 * LwpRemoteService over a binder. Callbacks arrive on other threads, so results go into
 * CopyOnWriteArrayLists and await() polls them. While polling it runs the Robolectric main looper
 * and, when appSide is set, hands started-service intents to LWPService. tearDown stops the
 * server, destroys the LwpService singleton and clears AuthService's authProvider, so the next
 * init starts again from nothing.
 */
package com.selrovel.protocol.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import app.auth.IRemoteService;
import app.auth.LwpConfig;
import app.auth.LwpRemoteService;
import app.auth.LwpService;
import app.auth.StreamUtil;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.selrovel.idl.AntRpcCache;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.idl.client.push.ReceiverMessageHandler;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.MessageConvert;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.media.MediaIdManager;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.im.ImServer;

/**
 * The LWP link against the stand-in IM server, entered as the SDK enters it: AuthService.init,
 * with the server's address in the resolver's cached host list files/hosts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LwpLinkTest {

    // alice of the user store stubs/data/users.json
    static final String DOMAIN = "alrotro";
    /**
     * The server pushes to and looks up this id. A login with any token other than SECRET is
     * refused with 401.
     */
    static final long OPEN_ID = 10001L;
    static final String SECRET = "5f4385668ac9cdbcf88e44a8b536e23e";

    Application app;
    ImServer server;
    /**
     * Set only by the tests that run LWPService. While it is null, await() leaves started-service
     * intents alone.
     */
    LWPService appSide;
    /**
     * Updated by the listener that startClient registers. Tests wait for exact counts, so a
     * reconnect after a drop shows as 2.
     */
    final AtomicInteger connected = new AtomicInteger();
    final AtomicInteger disconnected = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for each test, given the path of its .p12 keystore file.
        server = ImServer.start(new File("target/standin-im-test.p12"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LwpService.getInstance().onDestroy();
        // AuthService is a singleton and keeps its provider across tests, so the field is reset by
        // reflection.
        Field provider = AuthService.class.getDeclaredField("authProvider");
        provider.setAccessible(true);
        provider.set(AuthService.getInstance(), null);
    }

    /** Writes hosts.txt and the LWS certificate, and the network state the system keeps. */
    void settings(String uri) throws Exception {
        // A single line holding the URI, read as the resolver's cached host list.
        write(new File(app.getFilesDir(), "hosts.txt"), (uri + "\n").getBytes("UTF-8"));
        File certs = new File(app.getFilesDir(), "certs");
        certs.mkdirs();
        write(new File(certs, "default"), server.certificate());
        // A sticky broadcast stays available to receivers that register later, so the link finds a
        // connectivity broadcast when it starts.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the SDK's link in this process. */
    void startClient(String uri) throws Exception {
        settings(uri);
        // init must follow settings so that the host list and certificate already exist when the
        // link starts.
        AuthService.getInstance().init(app);
        WKManager.registerConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                connected.incrementAndGet();
            }

            @Override
            public void onDisconnected(String reason) {
                disconnected.incrementAndGet();
            }
        });
    }

    /** Fires the keep-alive alarm that LwpService scheduled. */
    void tick() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires whichever alarm is scheduled next.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    /** Logs in with the secret token; the list gets the AuthInfo or "code reason". */
    List<Object> login(String secret) {
        // The callbacks may run on another thread, hence a thread-safe list. login does not return
        // until one callback has added to it.
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        LoginParam param = new LoginParam();
        param.domain = DOMAIN;
        param.openId = OPEN_ID;
        param.secretToken = secret;
        param.appKey = "alrotro";
        AuthService.getInstance().login(param, new Callback<AuthInfo>() {
            @Override
            public void onSuccess(AuthInfo info) {
                result.add(info);
            }

            @Override
            public void onException(String code, String reason) {
                // For example "401 UNAUTHORIZED_ERR: unknown secretToken for domain alrotro".
                result.add(code + " " + reason);
            }

            @Override
            public void onProgress(AuthInfo data, int progress) {
            }
        });
        await(() -> !result.isEmpty());
        return result;
    }

    /** Subscribes a push handler of the topic, as the IM's handlers subscribe; it collects the texts. */
    static List<String> subscribe(String topic) {
        final List<String> texts = new CopyOnWriteArrayList<String>();
        // The handler is never stored; creating it with the topic is all the subscribing this code
        // does.
        new ReceiverMessageHandler<TextContentModel>(topic) {
            @Override
            public void onReceived(TextContentModel content, AckCallback callback) {
                texts.add(content.text);
                // Acknowledging the push lets the server's push future complete.
                callback.success();
            }
        };
        return texts;
    }

    static TextContentModel text(String text) {
        TextContentModel model = new TextContentModel();
        model.text = text;
        return model;
    }

    @Test
    public void loginCallsOAuthIAndSubscribesTheLink() throws Exception {
        startClient(server.tcpUri().toString());
        List<Object> result = login(SECRET);

        AuthInfo info = (AuthInfo) result.get(0);
        assertEquals(OPEN_ID, info.getOpenId());
        assertEquals(AuthInfo.AuthStatus.ONLINE, info.getStatus());
        assertTrue(AuthService.getInstance().isLogin());
        // onConnected must have fired exactly once for this login.
        await(() -> connected.get() == 1);
    }

    @Test
    public void serverErrorReachesTheCallbackAsCodeAndReason() throws Exception {
        startClient(server.tcpUri().toString());
        List<Object> result = login("not-a-secret");

        // The server's code and reason, joined with a space as login's onException joins them.
        assertEquals("401 UNAUTHORIZED_ERR: unknown secretToken for domain " + DOMAIN, result.get(0));
        assertFalse(AuthService.getInstance().isLogin());
    }

    @Test
    public void keepAliveAlarmSendsTheHeartbeat() throws Exception {
        startClient(server.tcpUri().toString());
        login(SECRET);

        tick();
        // heartbeats() is counted on the server; one tick must produce exactly one.
        await(() -> server.heartbeats() == 1);
    }

    @Test
    public void pushReachesItsSubscriberAndIsAcked() throws Exception {
        startClient(server.tcpUri().toString());
        login(SECRET);
        List<String> texts = subscribe("standin-text");

        // The push future must yield 1 within ten seconds, and by then the handler has already
        // stored "hello".
        assertEquals(1, (int) server.push(OPEN_ID, "standin-text", text("hello")).get(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("hello"), texts);
    }

    @Test
    public void reconnectsAndRegistersAfterTheServerDropsTheLink() throws Exception {
        startClient(server.tcpUri().toString());
        login(SECRET);
        await(() -> connected.get() == 1);

        server.dropLinks();
        // Wait for the drop to reach the listener before moving the clock.
        await(() -> disconnected.get() == 1);
        // the reconnect loop first waits a second of the (Robolectric) clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> connected.get() == 2);
        // The link must have registered again after reconnecting, or the heartbeat would not reach
        // the server.
        tick();
        await(() -> server.heartbeats() == 1);
    }

    @Test
    public void sameLinkOverLws() throws Exception {
        // The same login, but over the server's lws URI.
        startClient(server.lwsUri().toString());
        List<Object> result = login(SECRET);

        assertEquals(OPEN_ID, ((AuthInfo) result.get(0)).getOpenId());
    }

    @Test
    public void chunkedUploadGivesAMediaIdWhoseUrlServesTheBytes() throws Exception {
        startClient(server.tcpUri().toString());
        // 200 KiB of random bytes from a fixed seed, so any failure can be repeated.
        byte[] bytes = new byte[200 * 1024];
        new Random(7).nextBytes(bytes);
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        upload(bytes, false, collect(result));
        await(() -> !result.isEmpty());

        // On success result holds the media id. On failure it holds an EStatus, and the cast to
        // String inside served() throws.
        assertArrayEquals(bytes, served(result.get(0)));
    }

    @Test
    public void streamCommittedBeforeThePrepareReplyOpensOneServerTask() throws Exception {
        startClient(server.tcpUri().toString());
        byte[] bytes = new byte[100 * 1024];
        new Random(7).nextBytes(bytes);
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        Uploader.OnFileUploadListener listener = collect(result);
        // commitStreaming is called at once, before the server's prepare reply can arrive. The
        // upload must still finish.
        upload(bytes, true, listener).commitStreaming(30 * 1000, listener);
        await(() -> !result.isEmpty());

        assertArrayEquals(bytes, served(result.get(0)));
        // Reads ImServer's media field and then that object's tasks map. An empty map means no
        // task is left open once the upload has finished.
        Field media = ImServer.class.getDeclaredField("media");
        media.setAccessible(true);
        Field tasks = media.getType().getDeclaredField("tasks");
        tasks.setAccessible(true);
        assertEquals(0, ((Map<?, ?>) tasks.get(media.get(server))).size());
    }

    @Test
    public void emptyStreamCommittedAfterThePrepareReplyIsUploaded() throws Exception {
        startClient(server.tcpUri().toString());
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        Uploader.OnFileUploadListener listener = collect(result);
        Uploader uploader = upload(new byte[0], true, listener);
        // getUpId stays "-1" until the prepare reply arrives. Waiting for it to change puts the
        // commit after that reply.
        await(() -> !"-1".equals(uploader.getExtra().getUpId()));
        uploader.commitStreaming(30 * 1000, listener);
        await(() -> !result.isEmpty());

        // A zero-byte stream still gets a media id, and its URL serves an empty body.
        assertArrayEquals(new byte[0], served(result.get(0)));
    }

    @Test
    public void interruptBeforeThePrepareReplyIsAnsweredAndStopsTheUpload() throws Exception {
        startClient(server.tcpUri().toString());
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        final List<Object> interrupt = new CopyOnWriteArrayList<Object>();
        // interrupt is called right after the upload starts, before the prepare reply. The
        // interrupt listener must get onSuccess(Map), and the upload listener must get
        // CLIENT_INTERRUPT.
        upload(new byte[1024], false, collect(result)).interrupt(30 * 1000, new Uploader.OnInterruptListener() {
            @Override
            public void onFailed(ErrorMsg.EStatus error) {
                interrupt.add(error);
            }

            @Override
            public void onSuccess(Map<String, String> res) {
                interrupt.add("interrupted");
            }

            @Override
            public void onSuccess() {
            }
        });
        // Both listeners have to report before anything is checked.
        await(() -> !result.isEmpty() && !interrupt.isEmpty());

        assertEquals(Arrays.asList("interrupted"), interrupt);
        assertEquals(ErrorMsg.CLIENT_INTERRUPT, result.get(0));
    }

    /** Uploads the bytes as a voice file through the server's /up/ steps. */
    Uploader upload(byte[] bytes, boolean streaming, Uploader.OnFileUploadListener listener) throws Exception {
        // Every upload overwrites the same cache file.
        File file = new File(app.getCacheDir(), "voice.amr");
        write(file, bytes);
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        // The finished upload's map then carries the media id under Uploader.URI, which collect()
        // stores.
        extra.setMediaId(true);
        return Uploader.uploadFile("lws://upload.example", 30 * 1000, streaming, extra, listener);
    }

    /** The list gets the media id of a finished upload, or its error. */
    static Uploader.OnFileUploadListener collect(final List<Object> result) {
        return new Uploader.OnFileUploadListener() {
            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus error) {
                result.add(error);
            }

            @Override
            public void onSuccess(Map<String, String> map) {
                result.add(map.get(Uploader.URI));
            }

            @Override
            public void onUploadProcess(UploaderExtra extra, int total, int offset) {
            }
        };
    }

    /** The bytes the media server serves for the media id. */
    byte[] served(Object mediaId) throws Exception {
        // Points MediaIdManager at the server's public and private media URLs, so
        // transferToHttpUrl builds an http URL on this server.
        MediaIdManager.setDefaultDomain(server.mediaUrl(), server.privateMediaUrl());
        InputStream in = new URL(MediaIdManager.transferToHttpUrl((String) mediaId)).openStream();
        byte[] bytes = StreamUtil.readAll(in);
        in.close();
        return bytes;
    }

    /**
     * Robolectric runs both processes in one: the test binds ReceiveService to the LWP process's
     * binder and hands LWPService the intents that AidlAgent starts it with.
     */
    @Test
    public void twoProcessModeCarriesCallsAndPushesThroughTheRemoteService() throws Exception {
        // The order matters. First settings, then init with LWPService.class, then the remote
        // service is created and its binder registered for the IRemoteService action. Last,
        // LWPService is created as appSide, so await() forwards the intents AidlAgent starts.
        settings(server.tcpUri().toString());
        AuthService.getInstance().init(app, LWPService.class);
        LwpRemoteService remote = Robolectric.buildService(LwpRemoteService.class).create().get();
        Intent bind = new Intent(IRemoteService.class.getName()).setPackage(app.getPackageName());
        // A bindService for this intent then receives the remote service's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LwpRemoteService.class), remote.onBind(bind));
        appSide = Robolectric.buildService(LWPService.class).create().get();

        assertEquals(OPEN_ID, ((AuthInfo) login(SECRET).get(0)).getOpenId());
        List<String> texts = subscribe("standin-aidl");
        // A second topic goes through the same push-and-ack path, now crossing the binder.
        Future<Integer> acked = server.push(OPEN_ID, "standin-aidl", text("across"));
        await(acked::isDone);
        assertEquals(1, (int) acked.get());
        assertEquals(Arrays.asList("across"), texts);

        // a call that the server, now gone, never answers is answered by the remote link: the
        // link broke, or, if it was already down, the call timed out
        server.stop();
        List<Response> answers = new CopyOnWriteArrayList<Response>();
        // Asks once on a path the server never answers.
        LWP.askOnce(Request.request("/r/Nowhere/none").build(), answers::add);
        await(() -> {
            // Each poll moves the clock ten seconds, so the timeout can fire within await's
            // fifteen seconds of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the link's timeout runs on this clock
            return !answers.isEmpty();
        });
        Constants.Status status = answers.get(0).status();
        // Either status is accepted; the assertion message shows which one came.
        assertTrue(status.toString(), status == Constants.Status.NETWORK_BROKEN || status == Constants.Status.REQUEST_TIMEOUT);
    }

    /** An answer that AidlAgent splits into chunks reaches its caller whole, and the chunks are forgotten. */
    @Test
    public void chunkedAnswerIsJoinedAndThenForgotten() {
        // With the action unbindable there is no remote link. The answer is instead handed in as
        // RECEIVE intents, just as AidlAgent would start LWPService with them.
        AidlAgent.init(app, LWPService.class);
        shadowOf(app).declareActionUnbindable(IRemoteService.class.getName()); // no LWP process
        appSide = Robolectric.buildService(LWPService.class).create().get();
        List<Response> answers = new CopyOnWriteArrayList<Response>();
        Request request = Request.request("/r/Any/big").build();
        AidlAgent.ask(request, answers::add);
        // The payload is longer than two lots of bundleChunkSize, so message2Bundles splits the
        // answer.
        byte[] payload = new byte[LwpConfig.bundleChunkSize * 2 + 1];
        new Random(1).nextBytes(payload);
        Response answer = Response.response(request, Constants.Status.OK).payload(payload).build();
        for (Bundle chunk : MessageConvert.message2Bundles(answer)) {
            // The chunks go in in order. After the loop the caller must hold the whole payload,
            // and bundleChunkMap must be empty.
            appSide.onStartCommand(new Intent(AidlAgent.Action.RECEIVE.name()).putExtras(chunk), 0, 1);
        }
        assertArrayEquals(payload, answers.get(0).payload());
        assertTrue(appSide.bundleChunkMap.isEmpty());
    }

    /** The system restarts the sticky service without an intent after its process was killed. */
    @Test
    public void stickyRestartWithoutIntentIsIgnored() {
        shadowOf(app).declareActionUnbindable(IRemoteService.class.getName());
        appSide = Robolectric.buildService(LWPService.class).create().get();
        // A null intent must be accepted and answered with START_STICKY.
        assertEquals(Service.START_STICKY, appSide.onStartCommand(null, 0, 1));
    }

    /** The stand-in's message service (the same domain), its equal calls in flight merged. */
    interface IDLMessageService {
        /**
         * Merging is per method, so getMessageById and listUnreadMembers with the same mid are
         * still sent separately.
         */
        @AntRpcCache
        void getMessageById(Long mid, RequestHandler<MessageModel> callback);

        @AntRpcCache
        void listUnreadMembers(Long mid, RequestHandler<List<UnReadMemberModel>> callback);
    }

    /** Adds the result, or the error, to the list; subclass it with the result type. */
    static class Collect<T> extends BaseRequestHandler<T> {
        /**
         * The list supplied by the test; onSuccess and caught each add one entry to it.
         */
        final List<Object> results;

        Collect(List<Object> results) {
            this.results = results;
        }

        @Override
        public void onSuccess(T result) {
            results.add(result);
        }

        @Override
        public void caught(ResultError error, Throwable cause) {
            // Stores the server's ResultError when there is one, otherwise the local cause.
            results.add(error != null ? error : cause);
        }
    }

    /** Merged calls share a method; an equal call made while the answer is delivered is sent again. */
    @Test
    public void cachedCallsAreMergedPerMethodAndNotIntoADeliveredAnswer() throws Exception {
        startClient(server.tcpUri().toString());
        login(SECRET);
        SendMessageModel message = new SendMessageModel();
        // A conversation between alice and 10002, written as "10001:10002". Sent as alice, this
        // leaves 10002 as the unread member checked below.
        message.conversationId = OPEN_ID + ":10002";
        final Long mid = server.chats().send(message, server.as(OPEN_ID)).messageId;
        final IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
        List<Object> byId = new CopyOnWriteArrayList<Object>();
        List<Object> unread = new CopyOnWriteArrayList<Object>();
        final List<Object> again = new CopyOnWriteArrayList<Object>();
        // The nested call is made inside onSuccess, while the first answer is being delivered. It
        // must not be merged into that answer, so "again" gets a reply of its own.
        service.getMessageById(mid, new Collect<MessageModel>(byId) {
            @Override
            public void onSuccess(MessageModel result) {
                super.onSuccess(result);
                service.getMessageById(mid, new Collect<MessageModel>(again) {});
            }
        });
        service.listUnreadMembers(mid, new Collect<List<UnReadMemberModel>>(unread) {});
        await(() -> !byId.isEmpty() && !unread.isEmpty() && !again.isEmpty());

        assertEquals(mid, ((MessageModel) byId.get(0)).baseMessage.messageId);
        // The only unread member is 10002.
        assertEquals(Long.valueOf(10002L), ((UnReadMemberModel) ((List<?>) unread.get(0)).get(0)).openIdEx.openId);
        assertEquals(mid, ((MessageModel) again.get(0)).baseMessage.messageId);
    }

    /** Waits for the condition, running the main looper and, in the two-process mode, LWPService. */
    void await(BooleanSupplier condition) {
        // Fifteen seconds of wall-clock time. The 20 ms sleeps give the link and server threads
        // time to run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Hands every intent the app has started since the last poll to LWPService, as the
            // system would.
            while (appSide != null && (started = shadowOf(app).getNextStartedService()) != null) {
                appSide.onStartCommand(started, 0, 0);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}
