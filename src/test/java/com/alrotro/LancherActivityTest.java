/*
 * Each test starts LancherActivity and follows it with next() to whatever screen it opens, then
 * checks what that run left behind. The checks cover stored sign-in platform data, the startup
 * picture file, the update prompt and the stored security key.
 */
package com.alrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alrotro.common_utils.UpdateFileUtils;

import com.alrotro.user_login.ThirdLoginInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The start: the splash syncs with the site (the sign-in platforms' app ids), asks for the
 * startup ad and opens the main screen, whose background thread fetches the ad; a login the site
 * no longer knows is cleared.
 */
public class LancherActivityTest extends AppTestSupport {

    @Test
    public void splashSyncsTheSiteAndOpensTheMainScreen() throws Exception {
        Activity splash = start(LancherActivity.class);
        Activity main = next(splash);

        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
        // Each platform is written as name=id followed by a space, so the expected text ends with
        // a space after the last entry, in the order getThirdLoginInfos returns them.
        StringBuilder apps = new StringBuilder();
        for (ThirdLoginInfo info : app.getStorageService().getThirdLoginInfos()) {
            apps.append(info.appName).append('=').append(info.appID).append(' ');
        }
        assertEquals("qq=1104100001 weibo=2104100002 ", apps.toString());
        // The picture is written by the main screen's background thread, so the test waits for it
        // rather than checking at once; an empty file does not count.
        await(() -> new File(app.getFilesDir(), "startup_advertisement.png").length() > 0);
    }

    @Test
    public void backOnAnOfferedUpdateStillOpensTheMainScreen() throws Exception {
        UpdateFileUtils.UpdateInfo offer = new UpdateFileUtils.UpdateInfo();
        offer.version = "9.9";
        offer.pkgUrl = "http://localhost/download/alrotro.apk";
        offer.info = "a newer version";
        // The offer is written before the splash starts, so the splash finds it and shows its
        // dialog.
        UpdateFileUtils.writeUpdateFile(offer);
        Activity splash = start(LancherActivity.class);
        // Cancelling the dialog is what the back key does to it.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertTrue(next(splash) instanceof MainActivity);
    }

    @Test
    public void aSessionTheSiteEndedIsClearedAtTheSplash() throws Exception {
        loginAs("alice");
        // With alice's session gone from the site, the run through the splash must leave no
        // security key stored.
        site.dropSessions();
        next(start(LancherActivity.class));
        assertNull(app.getConfigureService().getSecurityKey());
    }
}
