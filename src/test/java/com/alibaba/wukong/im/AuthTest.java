/*
 * Tests IM login, auto-login after a restart, kick-out and logout, using a server object that can
 * act as other users and as the server itself. Each test checks AuthService's login state, and a
 * protected call made through createChat must fail with the not-logged-in error. broadcasts
 * registers a local receiver for the kick-out and logout actions, and the tests wait until the
 * action they expect has been recorded.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging in to IM, staying logged in across a restart, and being logged out.
 */
public class AuthTest extends IMTestSupport {

    static final String KICKOUT = "com.alibaba.wukong.auth.KICKOUT";
    static final String LOGOUT = "com.alibaba.wukong.auth.LOGOUT";

    List<String> broadcasts() {
        // CopyOnWriteArrayList because the receiver adds entries while await reads the list from
        // the test thread.
        final List<String> actions = new CopyOnWriteArrayList<String>();
        IntentFilter filter = new IntentFilter(KICKOUT);
        filter.addAction(LOGOUT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }

    /**
     * result gives back the callback's outcome, whether success or error, and the tests compare
     * its toString against the expected error text.
     */
    Object createChat() {
        return this.<Conversation>result(cb -> service(ConversationService.class).createConversation(cb, null, null, null,
                Conversation.ConversationType.CHAT, BOB));
    }

    @Test
    public void tokenLoginThenAutoLoginAfterARestartGetsWhatWasMissed() throws Exception {
        AuthInfo info = login(ALICE);
        assertEquals(ALICE, info.getOpenId());
        assertEquals(AuthInfo.AuthStatus.ONLINE, info.getStatus());

        stopSdk();
        // Waiting until the server sees alice as offline makes sure the next message reaches her
        // as a missed one and not as a live push.
        await(() -> !server.isOnline(ALICE));
        server.chats().send(text(ALICE + ":" + BOB, "while you were away"), server.as(BOB));
        launch();
        // autoLogin is given only the open id and no token, so the login kept from before the
        // restart is what lets it succeed.
        AuthService.getInstance().autoLogin(ALICE);
        // The missed message arrives as an added-message event once the session is restored.
        await(() -> !events.added.isEmpty());
        assertTrue(AuthService.getInstance().isLogin());
        assertEquals("while you were away", text(events.added.get(0)));
    }

    @Test
    public void aBadTokenFailsThroughOnException() {
        // A wrong token fails through the exception path, and the server's code and text are
        // carried through to the client.
        assertEquals("401 UNAUTHORIZED_ERR: unknown secretToken for domain alrotro",
                login(ALICE, "not-the-token").toString());
        assertFalse(AuthService.getInstance().isLogin());
        assertEquals("101004 NOT_LOGIN_ERR", createChat().toString());
    }

    @Test
    public void kickOutLogsTheClientOutAndBroadcastsKickout() {
        login(ALICE);
        List<String> actions = broadcasts();
        // alice logs in on another device, which sends the others away
        server.oauth().kick(0, "elsewhere", server.as(ALICE));
        // Kicking alice's session on the server must raise the KICKOUT broadcast on the client.
        await(() -> actions.contains(KICKOUT));
        assertFalse(AuthService.getInstance().isLogin());
        // After a kick-out no auth info remains.
        assertNull(AuthService.getInstance().latestAuthInfo());
        assertEquals("101004 NOT_LOGIN_ERR", createChat().toString());
    }

    @Test
    public void logout() {
        login(ALICE);
        List<String> actions = broadcasts();
        AuthService.getInstance().logout();
        // The test waits for both the client broadcast and the server's view, so the logout must
        // reach the server as well.
        await(() -> actions.contains(LOGOUT) && !server.isOnline(ALICE));
        assertFalse(AuthService.getInstance().isLogin());
        assertEquals("101004 NOT_LOGIN_ERR", createChat().toString());
    }
}
