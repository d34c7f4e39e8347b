/*
 * Drives LoginActivity and the screens it opens against the test forum site. assertLoggedIn checks
 * each thing a login stores: the result code, the login name, a security key the site maps back to
 * the user's uid, the IM open id and secret token, and the cached user info. The captcha test
 * follows the extra screen opened when the site demands a captcha. The other tests cover the
 * button's enabled state, a refused password and the retrieve-password chain.
 */
package com.alrotro.user_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.alrotro.AppTestSupport;
import com.alrotro.R;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.Utils;

import org.junit.Test;

import java.io.File;

/**
 * Login by name and password against the forum site: the session, the user and the IM account
 * are stored; with the captcha the site asks for; a wrong password shows the site's message (the
 * button waits for both fields). And
 * the retrieve-password screens that "forgot password" opens.
 */
public class LoginActivityTest extends AppTestSupport {

    private void assertLoggedIn(String name, Activity login) {
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        ConfigureService cs = app.getConfigureService();
        assertEquals(name, cs.getLoginUser());
        // The stored security key must be a live session on the site, and it must belong to this
        // user.
        assertEquals(user(name).uid, (int) site.sessionUser(cs.getSecurityKey()));
        // The IM open id is stored as the string form of the site's number.
        assertEquals(String.valueOf(user(name).imOpenId), cs.getIMOpenId());
        assertEquals(user(name).imSecretToken, cs.getIMSecretToken());
        assertEquals(name, app.getStorageService().getUserInfo(name).userName);
    }

    @Test
    public void nameAndPasswordLogIn() {
        assertLoggedIn("alice", loginAs("alice"));
    }

    @Test
    public void theCaptchaTheSiteAsksForIsTypedIn() throws Exception {
        site.setLoginCaptcha(true);
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.username_text, "bob");
        type(login, R.id.password_text, "bob2015");
        click(login, R.id.login_button);

        Activity captcha = next(login);
        // Before the captcha can be answered, the site must have issued a code for this device's
        // UUID and the image file must be written to app storage.
        await(() -> site.captchaCode(Utils.getUUID()) != null
                && new File(app.getFilesDir(), "login_verifycode").length() > 0);
        type(captcha, R.id.code_editText, site.captchaCode(Utils.getUUID()));
        click(captcha, R.id.ok_button);
        // The captcha screen's result must reach the login screen, which then finishes the login.
        returnResult(login, captcha);
        await(login::isFinishing);
        assertLoggedIn("bob", login);
    }

    @Test
    public void aWrongPasswordShowsTheSitesMessage() {
        LoginActivity login = start(LoginActivity.class);
        View button = login.findViewById(R.id.login_button);
        // The button stays disabled until both the name and the password are typed.
        assertFalse(button.isEnabled());
        type(login, R.id.username_text, "alice");
        assertFalse(button.isEnabled());
        type(login, R.id.password_text, "wrong");
        assertTrue(button.isEnabled());
        click(login, R.id.login_button);

        // The toast is the site's own error text, shown as received; the screen stays open and no
        // security key is stored.
        await(() -> "用户名或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        assertEquals(null, app.getConfigureService().getSecurityKey());
    }

    @Test
    public void theRetrievePasswordScreensChain() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.forgetpw_textview);
        Activity guide = next(login);
        // Retrieving by user name leads from the guide screen to the name entry, and from there to
        // RetrievePasswordActivity.
        click(guide, R.id.username_textView);
        Activity byName = next(guide);
        type(byName, R.id.userName_editText, "alice");
        click(byName, R.id.next_button);
        assertTrue(next(byName) instanceof RetrievePasswordActivity);
    }
}
