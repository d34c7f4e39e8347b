/*
 * Covers third-party sign-in from the login screen's platform list. Before each test the list is
 * filled the way the site sync stores it, with two platforms whose app ids come from the site, so
 * rows 0 and 1 pick them in that order. Row 0 signs in to an account the site has already bound to
 * alice. Row 1 leads to the register screen for an account the site doesn't know, to its service
 * clause, and to the binding made once the account is registered.
 */
package com.alrotro.user_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotro.AppTestSupport;
import com.alrotro.R;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

/**
 * Sign-in through QQ (the stand-in signs in the account bound to alice) and Weibo (an account
 * the site doesn't know yet: the register screen, with the site's service clause).
 */
public class ThirdLoginTest extends AppTestSupport {
    private LoginActivity login;

    /** The platforms the splash's site sync stores, then the login screen. */
    @Before
    public void openLogin() {
        // Entries are stored in this order, which is the row order that choose relies on.
        ArrayList<ThirdLoginInfo> apps = new ArrayList<ThirdLoginInfo>();
        for (String name : new String[] {ThirdLoginInfo.QQ, ThirdLoginInfo.WEIBO}) {
            ThirdLoginInfo info = new ThirdLoginInfo();
            info.appName = name;
            info.appID = site.users().apps().get(name);
            apps.add(info);
        }
        app.getStorageService().freshThirdLoginInfoAll(apps);
        login = start(LoginActivity.class);
    }

    /**
     * Clicks a row of the platform list, then runs pending main-looper work so the sign-in starts.
     */
    private void choose(int row) {
        ListView list = (ListView) login.findViewById(R.id.thirdlogin_listView);
        shadowOf(list).performItemClick(row);
        idle();
    }

    @Test
    public void aBoundAccountLogsIn() {
        choose(0);
        await(login::isFinishing);
        assertEquals("alice", app.getConfigureService().getLoginUser());
        assertEquals(user("alice").uid, (int) site.sessionUser(app.getConfigureService().getSecurityKey()));
    }

    @Test
    public void anUnknownAccountRegistersAndReadsTheClause() throws Exception {
        choose(1);
        Activity register = next(login);
        assertTrue(register instanceof ThirdLoginRegisterActivity);
        // The register screen receives the platform's user name as the thirdUserName extra.
        assertEquals("weibo_newcomer", register.getIntent().getStringExtra("thirdUserName"));

        click(register, R.id.function_textView);
        Activity clause = next(register);
        TextView text = (TextView) clause.findViewById(R.id.clause_textView);
        // The clause text loads asynchronously, so the test waits for it.
        await(() -> text.getText().toString().startsWith("Alrotro 社区服务条款"));

        type(register, R.id.username_editText, "carol");
        type(register, R.id.email_editText, "carol@example.com");
        click(register, R.id.ok_button);
        await(register::isFinishing);
        // The login screen finishes only when the register result returns. Afterwards carol is the
        // login user, and her site record holds the second platform's account id.
        returnResult(login, register);
        assertTrue(login.isFinishing());
        assertEquals("carol", app.getConfigureService().getLoginUser());
        assertEquals("3190225001", user("carol").third.get("weibo"));
    }
}
