/*
 * Before each test, logs in alice and opens UserActivity on a controller. Each test works the
 * profile screen through clicks, started activities and results handed back to it. The portrait
 * test opens a popup menu, returns a picked file, then returns a crop result. The others change
 * the sex, change the password, or log out. Each checks the server-side user through user() and
 * the app's own storage or configuration service. started() reads the next started activity
 * without taking it off the queue, and list() finds the popup's menu inside its view tree.
 */
package com.alrotro.user_private;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotro.AppTestSupport;
import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.common_ui.SelectPictureActivity;
import com.alrotro.user_login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The profile screen of a logged-in user: a portrait from the gallery, cropped and uploaded; the
 * sex changed; the password changed (a weak one refused), which logs out; logging out.
 */
public class UserActivityTest extends AppTestSupport {
    /**
     * Kept as a field so the portrait test can recreate the activity halfway through its flow.
     */
    private ActivityController<UserActivity> controller;
    private UserActivity profile;

    @Before
    public void openProfile() {
        loginAs("alice");
        controller = Robolectric.buildActivity(UserActivity.class).setup();
        profile = controller.get();
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so a later getNextStartedActivity in the
     * same test still returns it.
     */
    private String started() {
        return shadowOf(profile).peekNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Depth-first search that also tests the view itself and returns the first ListView met. It
     * returns null when the tree has none. A view that is not a ViewGroup fails the loop condition
     * at once.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aPortraitFromTheGalleryIsCroppedAndUploaded() throws Exception {
        click(profile.findViewById(R.id.userportrait_layout).findViewById(R.id.item_image));
        ListView menu = list(shadowOf(app).getLatestPopupWindow().getContentView());
        // Menu item 0 is the choice that starts SelectPictureActivity, as the next assertion
        // checks.
        shadowOf(menu).performItemClick(0);
        idle();
        assertEquals(SelectPictureActivity.class.getName(), started());

        File picture = picture(new File(app.getCacheDir(), "me.jpg"), Color.BLUE);
        // The picked file goes back under the "realpic" extra as a list holding one path.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("realpic", new ArrayList<String>(Arrays.asList(picture.getPath()))));
        // The profile must next ask to crop exactly that file, and name where the crop output
        // should go in EXTRA_OUTPUT. A file is made at that path to act as the crop's output.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(picture), crop.intent.getData());
        picture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
        // the system makes the profile anew while the crop runs
        profile = controller.recreate().get();
        // The crop result is delivered to the recreated instance with a null data intent. The
        // upload must still start from there.
        profile.onActivityResult(crop.requestCode, Activity.RESULT_OK, null);

        // Wait for the server to record an avatar path. Swapping "/avatar/" for "avatars/" turns
        // it into a path relative to the site's data directory, where the uploaded file must
        // exist.
        await(() -> !user("alice").avatar.isEmpty());
        assertTrue(new File(site.dataDir(), user("alice").avatar.replace("/avatar/", "avatars/")).isFile());
        await(() -> app.getStorageService().getUserInfo("alice").userPortrait.endsWith("/save_portrait_cut"));
    }

    @Test
    public void theSexIsChanged() throws Exception {
        click(profile, R.id.usersex_layout);
        Activity sex = next(profile);
        click(sex, R.id.male_LinearLayout);
        click(sex, R.id.ok_button);
        await(sex::isFinishing);
        // returnResult hands the finished activity's result back to the profile, which then
        // updates the label checked below.
        returnResult(profile, sex);

        // Male is stored as 0, both on the server and in local storage.
        assertEquals(0, user("alice").sex);
        assertEquals(0, app.getStorageService().getUserInfo("alice").userSex);
        TextView shown = (TextView) profile.findViewById(R.id.usersex_layout).findViewById(R.id.item_content);
        assertEquals(profile.getString(R.string.male), shown.getText().toString());
    }

    @Test
    public void aWeakPasswordIsRefusedAndAGoodOneLogsOut() throws Exception {
        click(profile, R.id.userpassword_layout);
        Activity change = next(profile);
        // The old password comes first. The weak new one is refused with a toast and the activity
        // stays open, so only the two new-password fields are typed again.
        type(change, R.id.password_editText, "alice2015");
        type(change, R.id.password_1_editText, "123456");
        type(change, R.id.password_2_editText, "123456");
        click(change, R.id.ok_button);
        assertEquals(profile.getString(R.string.password_weak_error), toast());

        type(change, R.id.password_1_editText, "w0nderland");
        type(change, R.id.password_2_editText, "w0nderland");
        click(change, R.id.ok_button);
        await(change::isFinishing);
        assertEquals("w0nderland", user("alice").password);
        // A successful change clears the stored security key. Once its result reaches the profile,
        // the profile starts LoginActivity and finishes.
        assertNull(app.getConfigureService().getSecurityKey());
        returnResult(profile, change);
        assertEquals(LoginActivity.class.getName(), started());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void logoutClearsTheLoginAndGoesHome() {
        // Logout takes effect during the click itself, so the checks need no await.
        click(profile, R.id.quit_login_layout);
        assertNull(app.getConfigureService().getSecurityKey());
        assertNull(app.getConfigureService().getLoginUser());
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(profile.isFinishing());
    }
}
