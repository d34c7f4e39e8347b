/*
 * Runs MainActivity's background work against the test site and follows its effects on files,
 * configuration and Robolectric's system shadows. The upgrade test goes from the release published
 * on the site, through UpdateAPK.json and the splash prompt, to a DownloadManager request and the
 * install intent started when the completion broadcast arrives. The shadow below supplies the
 * media type that intent carries. The other tests make the stored site address unreachable, and
 * log a user in only after a first main screen has been destroyed.
 */
package com.alrotro.background_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.alrotro.AppTestSupport;
import com.alrotro.LancherActivity;
import com.alrotro.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.ServerSocket;

/**
 * What the main screen's background thread does against the official server and the site: the
 * upgrade check (prompted on the next splash, its download installed when complete), the site's
 * address looked up when the site can't be reached, the logged-in user's portrait.
 */
public class BackgroundTest extends AppTestSupport {

    /** Robolectric's DownloadManager keeps no media type of a finished download: the request's. */
    @Implements(DownloadManager.class)
    public static class DownloadsWithTypes extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // String.valueOf turns a request with no media type into the text "null" rather than
            // returning null.
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    @Test
    @Config(shadows = DownloadsWithTypes.class)
    public void anUpgradeFoundPromptsOnTheNextSplashAndItsDownloadInstalls() throws Exception {
        site.setRelease("1.1", 0, "Faster pages");
        start(MainActivity.class);
        // The background thread writes the upgrade it found to UpdateAPK.json, which the next
        // splash reads.
        await(() -> new File(app.getFilesDir(), "UpdateAPK.json").exists());

        start(LancherActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster pages", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The download id is kept as text in the configuration, so it is parsed back to a long to
        // look up the request.
        long id = Long.parseLong(app.getConfigureService().getConfigure(DownloadUpdateBroadcastReceiver.DOWNLOAD_NEW_VERSION_ID));
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals(site.baseUrl() + "/download/alrotro.apk", shadowOf(request).getUri().toString());

        // the system's download ends
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast is sent the way the system announces a finished download, carrying the
        // download's id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install;
        // Other screens may have been started before the installer, so started intents are taken
        // in order until the ACTION_VIEW one.
        do {
            install = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Handing over to the installer also kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void anUnreachableSitesAddressIsAskedOfTheOfficialServer() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves nothing listening there, so the
        // stored site address refuses connections.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        app.getConfigureService().setWebsiteURL("http://localhost:" + gone.getLocalPort());

        next(start(LancherActivity.class));
        // The stored address is then replaced in the configuration by the site's real base URL.
        await(() -> site.baseUrl().equals(app.getConfigureService().getWebsiteURL()));
    }

    @Test
    public void theLoggedInUsersPortraitIsDownloadedByTheMainScreenCreatedAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().destroy(); // its background work ends
        loginAs("bob");
        start(MainActivity.class);
        await(() -> !app.getStorageService().getUserInfo("bob").userPortrait.isEmpty());
        File portrait = new File(app.getStorageService().getUserInfo("bob").userPortrait);
        assertEquals(app.getFilesDir(), portrait.getParentFile());
        assertTrue(portrait.length() > 0);
    }
}
