/*
 * Shows the logged-in user's profile page with name, portrait and sex rows, plus rows that open
 * other screens, and lets the user change sex, password and portrait. A portrait change is a chain
 * of activity results: the popup menu picks the gallery or the camera, either result goes to the
 * system crop action, and the crop result starts an upload whose outcome arrives on mhandler. On
 * upload success the cropped file is shown, copied into internal storage and recorded for the
 * login user through the storage service. The two URI fields carry file locations between the
 * steps of that chain, and they are kept across activity recreation through onSaveInstanceState
 * and onCreate.
 */
package com.alrotro.user_private;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_ui.SelectPictureActivity;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.server_interface.UploadPortraitThread;
import com.alrotro.user_login.LoginActivity;

import java.io.File;
import java.util.ArrayList;

public class UserActivity extends ActionBarActivity {
    // request code
    private static final int SEX_RESULT = 0;
    private static final int PASSWORD_RESULT = 1;
    private static final int PORTRAIT_RESULT = 2;
    private static final int FOCUS_CHANNEL_RESULT = 3;
    private static final int FOCUS_FRIEND_RESULT = 4;
    private static final int FOCUS_TOPIC_RESULT = 5;
    private static final int COLLECT_POST_RESULT = 6;
    private static final int PUBLISH_POST_RESULT = 7;
    private static final int REPLY_POST_RESULT = 8;
    /**
     * CAMERA_RESULT and PORTRAIT_FIX_RESULT both depend on a URI field that is set just before the
     * matching activity is launched. onActivityResult has cases only for SEX, PASSWORD, PORTRAIT,
     * CAMERA and PORTRAIT_FIX, so each code must stay distinct for results to be routed.
     */
    private static final int CAMERA_RESULT = 9;
    private static final int PORTRAIT_FIX_RESULT = 10;

    // user head view
    private ImageView mportrait;
    private TextView msex;
    private TextView muserName;

    // extra data
    private Uri mportraitUri;       // camera generate
    /**
     * Set in startPictureCut before the crop starts, and read back when PORTRAIT_FIX_RESULT
     * returns so the cropped file can be uploaded.
     */
    private Uri msavePortraitUri;   // fix image generate
    /**
     * setSex shows female for any value other than 0, not only for 1.
     */
    private int msexFlag;           // male = 0  female = 1
    /**
     * Set only by uploadPortrait and read on mhandler's success path by setPortrait and
     * savePortraitLocal, so it names the file of the most recently started upload.
     */
    private String mnewPortraitFile;// new portrait file path

    /**
     * Held so that onDestroy can stop an upload that is still running when the activity goes away.
     */
    private UploadPortraitThread muploadThread = null;
    /**
     * Waiting dialog shown during an upload; it is dismissed by mhandler when the result arrives,
     * or by onDestroy.
     */
    private HintWaittingDialog mpd = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the URIs saved in onSaveInstanceState, so a camera or crop result that arrives
        // after the activity was recreated still finds its file.
        if (savedInstanceState != null) {
            mportraitUri = savedInstanceState.getParcelable("portraitUri");
            msavePortraitUri = savedInstanceState.getParcelable("savePortraitUri");
        }
        setContentView(R.layout.user_page);

        // main view1
        LinearLayout ll = (LinearLayout)findViewById(R.id.username_layout);
        // Every row layout reuses the same child ids (item_text, item_content, item_image), so
        // each lookup is scoped to that row's LinearLayout and not to the whole activity.
        TextView text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.user_name);
        text.setGravity(Gravity.CENTER);
        muserName = (TextView)ll.findViewById(R.id.item_content);
        muserName.setGravity(Gravity.CENTER);

        // main view2
        ll = (LinearLayout)findViewById(R.id.userportrait_layout);
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.user_portrait);
        text.setGravity(Gravity.CENTER);
        mportrait = (ImageView)ll.findViewById(R.id.item_image);
        // The click listener is set on the portrait image itself, not on its row, unlike the sex
        // and password rows.
        mportrait.setOnClickListener(new UserPortraitListener());
        mportrait.setScaleType(ImageView.ScaleType.FIT_END);

        // main view3
        ll = (LinearLayout)findViewById(R.id.usersex_layout);
        ll.setOnClickListener(new UserSexListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.user_sex);
        text.setGravity(Gravity.CENTER);
        msex = (TextView)ll.findViewById(R.id.item_content);
        msex.setGravity(Gravity.CENTER);

        // main view4
        ll = (LinearLayout)findViewById(R.id.userpassword_layout);
        ll.setOnClickListener(new UserPasswordListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.user_password);
        text.setGravity(Gravity.CENTER);
        ImageView imgview = (ImageView)ll.findViewById(R.id.item_image);
        // Rows that open another screen show the img_directive image in their item_image slot.
        imgview.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));

        // main view5
        ll = (LinearLayout)findViewById(R.id.focus_friend_layout);
        ll.setOnClickListener(new FocusFriendListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.focus_friend);
        text.setGravity(Gravity.CENTER);
        imgview = (ImageView)ll.findViewById(R.id.item_image);
        imgview.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));

        // main view6
        ll = (LinearLayout)findViewById(R.id.focus_topic_layout);
        ll.setOnClickListener(new FocusTopicListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.focus_topic);
        text.setGravity(Gravity.CENTER);
        imgview = (ImageView)ll.findViewById(R.id.item_image);
        imgview.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));

        // main view7
        ll = (LinearLayout)findViewById(R.id.collect_post_layout);
        ll.setOnClickListener(new CollectPostListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.collect_post);
        text.setGravity(Gravity.CENTER);
        imgview = (ImageView)ll.findViewById(R.id.item_image);
        imgview.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));

        // main view8
        ll = (LinearLayout)findViewById(R.id.publish_post_layout);
        ll.setOnClickListener(new PublishPostListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.publish_post);
        text.setGravity(Gravity.CENTER);
        imgview = (ImageView)ll.findViewById(R.id.item_image);
        imgview.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));

        // main view9
        ll = (LinearLayout)findViewById(R.id.reply_post_layout);
        ll.setOnClickListener(new ReplyPostListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.reply_post);
        text.setGravity(Gravity.CENTER);
        imgview = (ImageView)ll.findViewById(R.id.item_image);
        imgview.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));

        // main view10
        ll = (LinearLayout)findViewById(R.id.quit_login_layout);
        ll.setOnClickListener(new QuitLoginListener());
        text = (TextView)ll.findViewById(R.id.item_text);
        text.setText(R.string.quit_login);
        text.setGravity(Gravity.CENTER);

        // init
        initUser();

        // menu
        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        // Installing the toolbar as the support action bar lets onCreateOptionsMenu replace its
        // content with the custom title layout.
        this.setSupportActionBar(actionbar);
    }

    public void onDestroy() {
        // Stops any running upload and dismisses the waiting dialog before the activity is
        // destroyed, so neither outlives the activity's window; the field is cleared after
        // stopping.
        if (muploadThread != null) {
            muploadThread.stop();
            muploadThread = null;
        }
        if (mpd != null) {
            mpd.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both URIs are read after the camera or crop app returns; saving them here covers the
        // case where the activity is destroyed while that app is in front.
        outState.putParcelable("portraitUri", mportraitUri);
        outState.putParcelable("savePortraitUri", msavePortraitUri);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the action bar content with the shared common_menu layout, stretched to fill
        // the bar, and sets its title to user_topic.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        TextView title_textView = (TextView)customMenu.findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.user_topic));
        ImageView back_imageView = (ImageView)customMenu.findViewById(R.id.back_imageView);
        back_imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back image ends this page with RESULT_CANCELED and no data.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes each returned result by its request code. A result other than RESULT_OK is
        // ignored in every case, so cancelling the sex screen, password screen, picker, camera or
        // crop leaves the page unchanged.
        switch (requestCode) {
            case SEX_RESULT:
                if (resultCode == RESULT_OK) {
                    // The current flag is the default, so a missing extra counts as no change, and
                    // the row is redrawn only when the value differs.
                    int sex = data.getIntExtra("sex", msexFlag);
                    if (sex != msexFlag) {
                        msexFlag = sex;
                        setSex();
                    }
                }
                break;

            case PASSWORD_RESULT:
                if (resultCode == RESULT_OK) {
                    // start login
                    Intent intent = new Intent(this, LoginActivity.class);
                    // A successful password change ends this page and sends the user to the login
                    // screen.
                    startActivity(intent);
                    finish();
                }
                break;

            case PORTRAIT_RESULT:
                if (resultCode == RESULT_OK) {
                    // The picker returns file paths under realpic. Only the first path is used,
                    // matching the MAX_IMAGES 1 request, and a missing or empty list does nothing.
                    ArrayList<String> real = data.getStringArrayListExtra("realpic");
                    if (real != null && real.size() > 0) {
                        File file = new File(real.get(0));
                        startPictureCut(Uri.fromFile(file));
                    }
                }
                break;

            case CAMERA_RESULT:
                if (resultCode == RESULT_OK) {
                    // The camera wrote its picture to mportraitUri, which the popup handler set
                    // before launch; that file is passed on to the crop step.
                    startPictureCut(Uri.fromFile(new File(mportraitUri.getPath())));
                }
                break;

            case PORTRAIT_FIX_RESULT:
                if (resultCode == RESULT_OK) {
                    // The crop wrote to msavePortraitUri, which startPictureCut set; that path
                    // becomes the uploaded file.
                    uploadPortrait(msavePortraitUri.getPath());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the bound views from stored data: the login user name from the configure service is
     * the key for the UserInfo lookup in the storage service. The portrait falls back to img_login
     * when the stored path is null or empty, when decoding returns null, or when decoding throws.
     * It must run after onCreate has bound muserName, msex and mportrait.
     */
    private void initUser() {
        GlobalConfigure gc = GlobalConfigure.getInstance();
        String userName = gc.getConfigureService().getLoginUser();
        UserInfo ui = gc.getStorageService().getUserInfo(userName);

        // set views
        muserName.setText(userName);
        // The flag is stored before setSex is called because setSex reads the field, not a
        // parameter.
        msexFlag = ui.userSex;
        setSex();
        if (ui.userPortrait != null && !ui.userPortrait.isEmpty()) {
            try {
                Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
                if (portrait != null) {
                    mportrait.setImageBitmap(portrait);
                }
                else {
                    mportrait.setImageDrawable(getResources().getDrawable(R.drawable.img_login));
                }
            }catch (Exception e) {
                mportrait.setImageDrawable(getResources().getDrawable(R.drawable.img_login));
            }
        }
        else {
            mportrait.setImageDrawable(getResources().getDrawable(R.drawable.img_login));
        }
    }

    private void setSex() {
        if (msexFlag == 0) {
            // male
            msex.setText(getResources().getString(R.string.male));
        }
        else {
            // female
            msex.setText(getResources().getString(R.string.female));
        }
    }

    /**
     * Decodes the uploaded file from disk. A null bitmap, such as for a missing or unreadable
     * file, keeps the old image and shows the portrait_error toast.
     */
    private void setPortrait() {
        Bitmap bm = BitmapFactory.decodeFile(mnewPortraitFile);
        if (bm == null) {
            Toast.makeText(UserActivity.this, getResources().getString(R.string.portrait_error), Toast.LENGTH_SHORT).show();
        }
        else {
            mportrait.setImageBitmap(bm);
        }
    }

    /**
     * Shows the waiting dialog before starting the upload, so it stays visible until mhandler
     * dismisses it. The path is kept in mnewPortraitFile for the success path, and the method
     * returns true in every case.
     */
    private boolean uploadPortrait(String fileName) {
        // show hintlayout
        mpd = new HintWaittingDialog(UserActivity.this);
        mpd.setMessage(getResources().getString(R.string.upload_portrait_doing));
        mpd.show();

        // upload
        muploadThread = new UploadPortraitThread(fileName, mhandler);
        muploadThread.start();

        mnewPortraitFile = fileName;
        return true;
    }

    /**
     * Created during activity construction, so it handles messages on that thread and may update
     * views and show toasts. It dismisses the dialog for every message, and any message other than
     * UPLOAD_OK counts as a failure.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mpd.dismiss();
            super.handleMessage(msg);

            if (msg.what == UploadPortraitThread.UPLOAD_OK) {
                Toast.makeText(UserActivity.this, R.string.upload_portrait_ok, Toast.LENGTH_SHORT).show();
                // On success the view shows the uploaded file, and its copy in internal storage
                // becomes the stored portrait for the login user.
                setPortrait();
                savePortraitLocal();
            } else {
                Toast.makeText(UserActivity.this, R.string.upload_portrait_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // copy the new portrait to internal storage and update user info
    private boolean savePortraitLocal() {
        boolean result = false;
        if (mnewPortraitFile != null) {
            // The destination name is the part of the source path between the last slash and the
            // last dot. Example: a path ending in /save_portrait_cut.jpg gives save_portrait_cut,
            // so the copy goes to getFilesDir()/save_portrait_cut with no extension.
            int start = mnewPortraitFile.lastIndexOf("/");
            int end = mnewPortraitFile.lastIndexOf(".");
            if (start != -1 && end != -1) {
                String fileName = mnewPortraitFile.substring(start + 1, end);
                fileName = getFilesDir().getPath() + "/" + fileName; // internal storage

                if (Utils.copyFile(this, mnewPortraitFile, fileName)) {
                    GlobalConfigure gc = GlobalConfigure.getInstance();
                    gc.getStorageService().freshUserPortrait(gc.getConfigureService().getLoginUser(), fileName);
                }

                // Returns true once a destination name was built, whether or not the copy
                // succeeded; the stored portrait path is updated only after a successful copy.
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns a file in the public Pictures directory, inside a folder named after the package,
     * and creates that folder if it is missing. Null means the folder could not be created; both
     * callers then show portrait_error and stop. Because callers pass fixed names, each new photo
     * or crop overwrites the previous one.
     */
    private File getOutputPortraitFile(String fileName) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getPackageName());
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * Launches the system crop action on the given image and asks for a square 200x200 JPEG
     * written to save_portrait_cut.jpg, instead of image data returned in the result intent.
     */
    private void startPictureCut(Uri picUri) {
        Intent cropIntent = new Intent();
        cropIntent.setAction("com.android.camera.action.CROP");
        cropIntent.setDataAndType(picUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 200);
        cropIntent.putExtra("outputY", 200);

        cropIntent.putExtra("return-data", "false");
        File outFile = getOutputPortraitFile("save_portrait_cut.jpg");
        if (outFile == null) {
            Toast.makeText(UserActivity.this, getResources().getString(R.string.portrait_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored before launch because PORTRAIT_FIX_RESULT reads it to find the crop output.
        msavePortraitUri = Uri.fromFile(outFile);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, msavePortraitUri);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        cropIntent.putExtra("noFaceDetection", true);
        startActivityForResult(cropIntent, PORTRAIT_FIX_RESULT);
    }

    // head view
    private class UserSexListener implements View.OnClickListener {
        public void onClick(View v) {
            // Passes the current flag so the sex screen can start from it; the choice comes back
            // under SEX_RESULT.
            Intent intent = new Intent(UserActivity.this, UserSexActivity.class);
            intent.putExtra("sex", msexFlag);
            startActivityForResult(intent, SEX_RESULT);
        }
    }

    private class UserPasswordListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(UserActivity.this, ChangePasswordActivity.class);
            startActivityForResult(intent, PASSWORD_RESULT);
        }
    }

    private class UserPortraitListener implements View.OnClickListener {
        public void onClick(View v) {
            // The popup is anchored to the portrait image and aligned to its bottom right.
            PopupMenu pm = new PopupMenu(UserActivity.this, mportrait, Gravity.RIGHT | Gravity.BOTTOM);
            pm.getMenuInflater().inflate(R.menu.portrait_pop_menu, pm.getMenu());
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // The branch is chosen by comparing the clicked item's title with the
                    // user_picture string; any other item in portrait_pop_menu starts the camera.
                    if (TextUtils.equals(item.getTitle(), getResources().getString(R.string.user_picture))) {
                        // picture
                        Intent intent = new Intent(UserActivity.this, SelectPictureActivity.class);
                        // Limits the picker to one image; PORTRAIT_RESULT then uses only the first
                        // returned path.
                        intent.putExtra("MAX_IMAGES", 1);
                        startActivityForResult(intent, PORTRAIT_RESULT);

                    } else {
                        // camera
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        File tmpFile = getOutputPortraitFile("portrait_tmp_.jpg");
                        if (tmpFile == null) {
                            Toast.makeText(UserActivity.this, getResources().getString(R.string.portrait_error), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // Saved before launch: the camera writes to this file, and CAMERA_RESULT
                        // reads the same URI back.
                        mportraitUri = Uri.fromFile(tmpFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mportraitUri);
                        startActivityForResult(intent, CAMERA_RESULT);
                    }

                    // Returns true to mark the click as handled; the early return after a failed
                    // folder creation does the same.
                    return true;
                }
            });

            pm.show();
        }
    }
    // head view end

    private class FocusChannelListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(UserActivity.this, FocusChannelActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Each of these rows opens UserPrivateActivity with the name of a bundled HTML page, given
     * without .html, and with the row's own label as the title.
     */
    private class FocusFriendListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(UserActivity.this, UserPrivateActivity.class);
            intent.putExtra(UserPrivateActivity.HTMLFILE, "myFllowUser");
            intent.putExtra(UserPrivateActivity.HTMLTITLE, getResources().getString(R.string.focus_friend));
            startActivity(intent);
        }
    }

    private class FocusTopicListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(UserActivity.this, UserPrivateActivity.class);
            intent.putExtra(UserPrivateActivity.HTMLFILE, "myTags");
            intent.putExtra(UserPrivateActivity.HTMLTITLE, getResources().getString(R.string.focus_topic));
            startActivity(intent);
        }
    }

    private class CollectPostListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(UserActivity.this, UserPrivateActivity.class);
            intent.putExtra(UserPrivateActivity.HTMLFILE, "myCollect");
            intent.putExtra(UserPrivateActivity.HTMLTITLE, getResources().getString(R.string.collect_post));
            startActivity(intent);
        }
    }

    private class PublishPostListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(UserActivity.this, UserPrivateActivity.class);
            intent.putExtra(UserPrivateActivity.HTMLFILE, "mySpace");
            intent.putExtra(UserPrivateActivity.HTMLTITLE, getResources().getString(R.string.publish_post));
            // The login user ID is turned into a string and passed as the only argument, so the
            // mySpace page's init() receives it as one quoted string.
            String item[] = { GlobalConfigure.getInstance().getConfigureService().getLoginUserID()+"" };
            intent.putExtra(UserPrivateActivity.HTMLARGS, item);
            startActivity(intent);
        }
    }

    private class ReplyPostListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(UserActivity.this, UserPrivateActivity.class);
            intent.putExtra(UserPrivateActivity.HTMLFILE, "myPost");
            intent.putExtra(UserPrivateActivity.HTMLTITLE, getResources().getString(R.string.reply_post));
            startActivity(intent);
        }
    }

    // bottom
    private class QuitLoginListener implements View.OnClickListener {
        /**
         * Clears the stored login data, then opens MainActivity and finishes this page.
         */
        public void onClick(View v) {
            // clear user login data
            GlobalConfigure.getInstance().getConfigureService().clearLogin();

            // back to home tab
            Intent intent = new Intent(UserActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
