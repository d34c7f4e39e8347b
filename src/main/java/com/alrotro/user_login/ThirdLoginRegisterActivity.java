/*
 * Finishes registering a local account for a user who signed in through a third-party platform.
 * The caller passes the platform name, token, id, user name and sex as intent extras, and the
 * screen collects a local user name, an email, a sex and an optional portrait. The OK button
 * starts a ThirdRegisterThread that reports back through mhandler. On success the login data is
 * saved, and then either the chosen portrait is uploaded by an UploadPortraitThread or the
 * activity finishes with RESULT_OK. A portrait comes from the gallery picker or the camera and
 * then passes through a system crop activity, whose output file is read back in onActivityResult.
 * If no stored portrait exists at start, a timer polls storage and asks the handler to reload the
 * image once a path appears.
 */
package com.alrotro.user_login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.background_service.BackThreadManager;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_ui.SelectPictureActivity;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.StorageService;
import com.alrotro.server_interface.ThirdRegisterThread;
import com.alrotro.server_interface.UploadPortraitThread;
import com.alrotro.user_private.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 第三方平台用户注册
 */
public class ThirdLoginRegisterActivity extends ActionBarActivity  {

    /**
     * Intent extra keys the caller sets. Only a missing openID is replaced, with an empty string;
     * the other string extras may stay null, and a missing sex defaults to 0.
     */
    public static final String PARAMS_USERNAME = "thirdUserName";
    public static final String PARAMS_SEX = "thirdSex";
    public static final String PARAMS_PLATFORMNAME = "platformName";
    public static final String PARAMS_PLATFORM_TOKEN = "accessToken";
    public static final String PARAMS_PLATFORM_OPENID = "openID";

    //第三方用户名称
    private String mthirdUserName;
    //第三方用户性别
    private int msex;
    //第三方平台名称
    private String mplatformName;
    /**
     * Platform access token, forwarded unchanged in the register request.
     */
    private String maccessToken;
    //第三方用户id
    private String mopenID;

    //------------------------------------------------------
    //上传/拍照用户头像时Activity之间的结果码
    public static final int RESULT_SELECT_PORTRAIT = 0;
    /**
     * These are request codes passed to startActivityForResult and matched in onActivityResult:
     * gallery pick is 0, camera is 1 and crop is 2.
     */
    public static final int RESULT_SELECT_CAMERA = 1;
    public static final int RESULT_SELECT_PICTURE_CUT = 2;
    //是否选择了用户头像
    private boolean misSelectPortrait = false;
    //选择头像存储路径
    private String mportraitPath;
    //头像显示
    private ImageView mportraitIV;
    //姓名输入信息框
    private EditText musernameET;
    /**
     * True while the user name passes the length check. It starts true even though the field is
     * empty, so only the setEnabled(false) call in onCreate keeps the button off until the first
     * edit runs checkUpload.
     */
    private boolean mcheckNameOK = true;
    //Email输入信息框
    private EditText memailET;
    /**
     * Same rule as mcheckNameOK, but for the email pattern check. It also starts true.
     */
    private boolean mcheckEmailOK = true;
    //性别选择，默认是男
    private LinearLayout mmaleLL;
    private LinearLayout mfemaleLL;
    //提交按钮
    private Button mok;
    /**
     * Repeating timer that polls storage for a downloaded portrait. It stays null when the
     * portrait loaded at start, and onDestroy cancels it.
     */
    private Timer mtimer = null;

    /**
     * File the camera writes its photo to. It and msavePortraitUri are kept in the saved instance
     * state so the results can still be read if the activity is recreated while the camera or crop
     * screen is in front.
     */
    private Uri mportraitUri = null;
    /**
     * Output file of the crop activity. onActivityResult decodes it to get the final portrait.
     */
    private Uri msavePortraitUri = null;

    /**
     * Created while the activity is constructed on the main thread, so every message below is
     * handled on the UI thread. The register thread, the upload thread and LoadPortraitTask all
     * post to this one handler.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismisses the waiting dialog for every message, including the timer's
            // FRESH_PORTRAIT, which never showed it.
            mpd.dismiss();
            // what 1 carries a RegisterResult in obj.
            if (msg.what == 1) {
                //已经向服务器注册第三方用户信息
                ThirdRegisterThread.RegisterResult rr = (ThirdRegisterThread.RegisterResult)msg.obj;
                if (rr.isOK == true) {
                    saveLoginInfo(rr);
                    // With a portrait chosen, the upload thread reports through this same handler.
                    // Its message lands in the final else branch, which then finishes the
                    // activity.
                    if (misSelectPortrait == true) {
                        //开始上传用户头像
                        muploadThread = new UploadPortraitThread(mportraitPath, mhandler);
                        muploadThread.start();
                        mpd.show();
                    }
                    else {
                        gotoMainActivity();
                    }
                }
                else {
                    //注册信息失败或是用户已经注册，显示错误信息
                    Toast.makeText(ThirdLoginRegisterActivity.this, rr.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
            else if (msg.what == 0) {
                // what 0 carries a string resource id in arg1, so the resource-id overload of
                // makeText is used.
                Toast.makeText(ThirdLoginRegisterActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == LoadPortraitTask.FRESH_PORTRAIT) {
                loadPortrait();
            }
            else {
                // Any other code, including a successful upload, finishes with RESULT_OK. Only
                // UPLOAD_FAIL first shows the text in obj, so a failed upload still completes the
                // registration.
                if (msg.what == UploadPortraitThread.UPLOAD_FAIL) {
                    Toast.makeText(ThirdLoginRegisterActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                }
                gotoMainActivity();
            }
        }
    };

    /**
     * handleMessage dismisses this dialog unconditionally, so it must exist before any message is
     * handled. Messages reach the main thread only after onCreate returns, and the dialog is built
     * inside onCreate.
     */
    private HintWaittingDialog mpd;

    private Thread mregisterThread = null;
    private UploadPortraitThread muploadThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera and crop file URIs needed by onActivityResult after a recreation.
        if (savedInstanceState != null) {
            mportraitUri = savedInstanceState.getParcelable("portraitUri");
            msavePortraitUri = savedInstanceState.getParcelable("savePortraitUri");
        }
        setContentView(R.layout.third_login_register);
        mok = (Button)findViewById(R.id.ok_button);
        // Stays disabled until checkUpload sees both validation flags true.
        mok.setEnabled(false);
        mportraitIV = (ImageView)findViewById(R.id.userportrait_imageView);
        mportraitIV.setOnClickListener(new UserPortraitListener());
        //注册信息监听
        musernameET = (EditText)findViewById(R.id.username_editText);
        musernameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String userName = s.toString();
                int size = userName.length();

                // Names shorter than three characters fail: "ab" (length 2) clears the flag, while
                // "abc" sets it.
                if (TextUtils.isEmpty(userName) == true || size < 3) {
                    if (mcheckNameOK == true) {
                        mcheckNameOK = false;
                    }
                }
                else {
                    if (mcheckNameOK == false) {
                        mcheckNameOK = true;
                    }
                }
                //检查信息是否填充完
                checkUpload();
            }
        });
        memailET = (EditText)findViewById(R.id.email_editText);
        memailET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        memailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = s.toString();

                // The whole string must match Patterns.EMAIL_ADDRESS, so "name@" fails.
                if (TextUtils.isEmpty(email) == true || Patterns.EMAIL_ADDRESS.matcher(email).matches() == false) {
                    if (mcheckEmailOK == true) {
                        mcheckEmailOK = false;
                    }
                }
                else {
                    if (mcheckEmailOK == false) {
                        mcheckEmailOK = true;
                    }
                }
                //检查信息是否填充完
                checkUpload();
            }
        });
        mmaleLL = (LinearLayout)findViewById(R.id.male_LinearLayout);
        mmaleLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sex 0 is male and 1 is female. Clicking the already selected option changes
                // nothing, and the two frames always swap together.
                if (msex != 0) {
                    msex = 0;
                    mmaleLL.setBackgroundResource(R.drawable.blue_frame_style);
                    mfemaleLL.setBackgroundResource(R.drawable.grey_frame_style);
                }
            }
        });
        mfemaleLL = (LinearLayout)findViewById(R.id.female_LinearLayout);
        mfemaleLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (msex == 0) {
                    msex = 1;
                    mfemaleLL.setBackgroundResource(R.drawable.blue_frame_style);
                    mmaleLL.setBackgroundResource(R.drawable.grey_frame_style);
                }
            }
        });
        Intent intent = getIntent();
        mthirdUserName = intent.getStringExtra(PARAMS_USERNAME);
        // Any nonzero value from the caller is shown as female by the highlight below, and the
        // female option then ignores clicks until male is chosen.
        msex = intent.getIntExtra(PARAMS_SEX, 0);
        mplatformName = intent.getStringExtra(PARAMS_PLATFORMNAME);
        maccessToken = intent.getStringExtra(PARAMS_PLATFORM_TOKEN);
        mopenID = intent.getStringExtra(PARAMS_PLATFORM_OPENID);
        // Guarantees the register request never carries a null openID.
        if (mopenID == null) {
            mopenID = "";
        }

        // Highlights the option matching the incoming sex. The other option keeps its layout
        // background until it is clicked.
        if (msex == 0) {
            mmaleLL.setBackgroundResource(R.drawable.blue_frame_style);
        }
        else {
            mfemaleLL.setBackgroundResource(R.drawable.blue_frame_style);
        }
        mok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = musernameET.getText().toString();
                String email = memailET.getText().toString();
                // Needed because mcheckEmailOK starts true. After a valid name is typed but no
                // email, checkUpload enables the button while the email is still empty, and this
                // branch shows register_tip instead of submitting.
                if (username.equals("") || email.equals("")){
                    Toast.makeText(ThirdLoginRegisterActivity.this, R.string.register_tip, Toast.LENGTH_SHORT).show();
                }
                else {
                    ThirdRegisterThread.ThirdRegisterInfo info = new ThirdRegisterThread.ThirdRegisterInfo();
                    info.platformName = mplatformName;
                    info.thirdUserName = mthirdUserName;
                    info.localUserName = username;
                    info.accessToken = maccessToken;
                    info.openID = mopenID;
                    info.email = email;
                    info.sex = msex;
                    // The thread gets the handler and returns its result as a message. The waiting
                    // dialog stays up until that message is handled.
                    mregisterThread = new ThirdRegisterThread(mhandler, info);
                    mregisterThread.start();
                    mpd.show();
                }
            }
        });
        // If no stored portrait decodes, a default image is shown. The timer then first runs after
        // 1 s and repeats every 3 s on its own thread until LoadPortraitTask finds a path.
        if (loadPortrait() == false) {
            mportraitIV.setImageResource(R.drawable.img_login);
            //启动定时器，用于加载用户头像
            mtimer = new Timer();
            mtimer.schedule(new LoadPortraitTask(mhandler), 1000, 3000);
        }
        mpd = new HintWaittingDialog(this);
        mpd.setMessage(getResources().getString(R.string.registering));
        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
    }

    @Override
    public void onDestroy() {
        // Stops polling so no further FRESH_PORTRAIT messages are posted after the activity is
        // gone.
        if (mtimer != null) {
            mtimer.cancel();
            mtimer = null;
        }
        // Interrupts the register thread and blocks until it ends. An InterruptedException while
        // waiting is ignored.
        if (mregisterThread != null && mregisterThread.isAlive() == true) {
            try {
                mregisterThread.interrupt();
                mregisterThread.join();
            } catch (InterruptedException e) {
            }
            mregisterThread = null;
        }
        if (muploadThread != null) {
            // Called whenever an upload thread was created, whether or not it has already
            // finished.
            muploadThread.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either URI may be null if the camera or crop flow never started.
        outState.putParcelable("portraitUri", mportraitUri);
        outState.putParcelable("savePortraitUri", msavePortraitUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The custom action bar is built here, when the options menu is first created, rather than
        // in onCreate.
        buildActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation. The positive button finishes with RESULT_CANCELED, and the
        // negative button only closes the dialog. Returning true consumes the key so the default
        // back handling does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(this);
            dlgbuilder.setTitle(R.string.confirmation);
            dlgbuilder.setMessage(R.string.quit_third_register);
            dlgbuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            dlgbuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlgbuilder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // The picker returns paths under "realpic". Only the first entry is sent to cropping, and
        // an empty or missing list is ignored.
        if (requestCode == RESULT_SELECT_PORTRAIT) {
            if(resultCode == RESULT_OK) {
                ArrayList<String> real = intent.getStringArrayListExtra("realpic");
                //返回结果处理
                if (real != null && real.size() > 0) {
                    startPictureCut(Uri.fromFile(new File(real.get(0))));
                }
            }
        }
        else if (requestCode == RESULT_SELECT_CAMERA) {
            if(resultCode == Activity.RESULT_OK) {
                // The camera result carries no path, so the file chosen before the capture, held
                // in mportraitUri, is cropped.
                startPictureCut(Uri.fromFile(new File(mportraitUri.getPath())));
            }
        }
        else if (requestCode == RESULT_SELECT_PICTURE_CUT) {
            // A portrait counts as chosen only when the crop output file decodes. mportraitPath
            // then feeds the upload that follows a successful registration.
            Bitmap bm = BitmapFactory.decodeFile(msavePortraitUri.getPath());
            if (bm != null) {
                mportraitIV.setImageBitmap(bm);
                misSelectPortrait = true;
                mportraitPath = msavePortraitUri.getPath();
            }
        }
    }

    /**
     * Enables submission only when both the name and email flags are true. Any failing field
     * disables it again.
     */
    private void checkUpload() {
        if (mcheckNameOK == true && mcheckEmailOK==true) {
            mok.setEnabled(true);
        }
        else {
            mok.setEnabled(false);
        }
    }

    /**
     * 加载用户头像
     * @return 加载成功或是失败
     */
    private boolean loadPortrait() {
        //查找本地user信息
        UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(mthirdUserName);
        // userPortrait holds the absolute path of the downloaded file. Null or empty means there
        // is no local portrait yet.
        if (ui != null && ui.userPortrait != null && ui.userPortrait.isEmpty() == false) {
            // Decoding can still fail for a missing or unreadable file. That returns false, so
            // onCreate shows the default image and starts polling.
            Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
            if (portrait != null) {
                mportraitIV.setImageBitmap(portrait);
                return true;
            }
        }
        return false;
    }

    private void buildActionBar() {
        ActionBar bar = getSupportActionBar();
        // Hides the home and up icons so the custom view below fills the bar.
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R.layout.common_menu, null);
        TextView title = (TextView)v.findViewById(R.id.title_textView);
        title.setText(R.string.last_step);
        ImageView back = (ImageView)v.findViewById(R.id.back_imageView);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A synthetic BACK key-down event goes through onKeyDown, so the on-screen back
                // icon shows the same confirmation dialog as the hardware key.
                KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                dispatchKeyEvent(back);
            }
        });
        TextView clause = (TextView)v.findViewById(R.id.function_textView);
        clause.setText(R.string.service_clause);
        clause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the service terms screen without closing registration.
                Intent intent = new Intent(ThirdLoginRegisterActivity.this, ServiceClauseActivity.class);
                startActivity(intent);
            }
        });

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        bar.setCustomView(v, lp);
        bar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Stores the login user, security key, user id and IM settings in ConfigureService, then saves
     * the user record and queues a background portrait download.
     */
    private void saveLoginInfo(ThirdRegisterThread.RegisterResult rr) {
        //保存登入信息
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        cs.setLoginUser(rr.ui.userName);
        cs.setSecurityKey(rr.securityKey);
        cs.setLoginUserID(rr.ui.userID);
        cs.setIsRegisterIM(rr.imInfo.isRegisterIM);
        cs.setIMORG(rr.imInfo.org);
        cs.setIMDomain(rr.imInfo.domain);
        cs.setIMAppKey(rr.imInfo.appKey);
        cs.setIMOpenId(rr.imInfo.openID);
        cs.setIMSecretToken(rr.imInfo.secretToken);
        StorageService ss = GlobalConfigure.getInstance().getStorageService();
        //开启后台服务用于下载用户头像
        BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
        pinfo.portraitUrl = rr.ui.userPortrait;
        pinfo.userName = rr.ui.userName;
        // The server's portrait URL moves into the download task and the stored userPortrait is
        // cleared. This class reads a non-empty userPortrait as a local file path, so the record
        // holds no path until one is written.
        rr.ui.userPortrait = "";
        ss.addUserInfo(rr.ui);
        GlobalConfigure.getInstance().getBackThreadManager().addDownloadPortraitTask(pinfo);
    }

    private void gotoMainActivity() {
        // RESULT_OK tells the caller registration is done. The back dialog returns RESULT_CANCELED
        // instead.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private class UserPortraitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The popup is anchored at the portrait image. The item is identified by comparing its
            // title with the user_picture string, so any other item is treated as the camera
            // option.
            PopupMenu pm = new PopupMenu(ThirdLoginRegisterActivity.this, mportraitIV, Gravity.BOTTOM|Gravity.RIGHT);
            pm.getMenuInflater().inflate(R.menu.portrait_pop_menu, pm.getMenu());
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (TextUtils.equals(item.getTitle(), getResources().getString(R.string.user_picture))) {
                        //从图像库选取用户头像
                        Intent intent = new Intent(ThirdLoginRegisterActivity.this, SelectPictureActivity.class);
                        // Limits the picker to a single image.
                        intent.putExtra("MAX_IMAGES", 1);
                        startActivityForResult(intent, RESULT_SELECT_PORTRAIT);
                    }
                    else {
                        //拍照上传
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        //用户拍照，待裁剪后作为用户头像
                        File tmpFile = getOutputPortraitFile("portrait_tmp_.jpg");
                        // A null file means the pictures directory could not be created, so
                        // portrait_error is shown and the camera is not started.
                        if (tmpFile == null) {
                            Toast.makeText(ThirdLoginRegisterActivity.this, getResources().getString(R.string.portrait_error), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // Kept in a field because the camera result carries no path, and
                        // onActivityResult reads it back for cropping.
                        mportraitUri = Uri.fromFile(tmpFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mportraitUri);
                        startActivityForResult(intent, RESULT_SELECT_CAMERA);
                    }
                    return true;
                }
            });
            pm.show();
        }
    }

    //定时检查并加载用户头像
    private class LoadPortraitTask extends TimerTask {

        /**
         * Message code 100 tells the handler to reload the portrait. It is distinct from the
         * register codes 0 and 1.
         */
        public static final int FRESH_PORTRAIT = 100;

        /**
         * Shadows the outer mhandler field but holds the same handler passed in from onCreate.
         */
        private Handler mhandler;

        public LoadPortraitTask(Handler handler) {
            mhandler = handler;
        }

        @Override
        public void run() {
            //查找本地user信息
            UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(mthirdUserName);
            if (ui != null && ui.userPortrait != null && ui.userPortrait.isEmpty() == false) {
                // Runs on the timer thread, so it cancels further runs and posts a message instead
                // of touching views. loadPortrait then runs on the main thread.
                cancel();
                Message msg = Message.obtain();
                msg.what = FRESH_PORTRAIT;
                mhandler.sendMessage(msg);
            }
        }
    }

    /**
     * 上传、拍照的头像保存目录
     * @param fileName 文件名
     * @return 返回保存路径
     */
    private File getOutputPortraitFile(String fileName){
        // Uses the public Pictures directory plus the package name, creating it on demand. Null is
        // returned only when mkdirs fails, and the file itself is not created here.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), this.getPackageName());
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Fixed file names mean each capture or crop reuses, and overwrites, the same file.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
        return mediaFile;
    }

    /**
     * 图像裁剪
     * @param pictureUri 需要裁剪的图片
     */
    private void startPictureCut(Uri pictureUri) {
        // Asks the system crop activity for a square 1:1 crop, scaled to 200 by 200 pixels and
        // written to a file instead of being returned in the intent.
        Intent intent = new Intent();
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(pictureUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", "false");
        File outFile = getOutputPortraitFile("save_portrait_cut.jpg");
        if (outFile == null) {
            Toast.makeText(ThirdLoginRegisterActivity.this, getResources().getString(R.string.portrait_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept in a field because the crop result is read from this file in onActivityResult, not
        // from the returned intent.
        msavePortraitUri = Uri.fromFile(outFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, msavePortraitUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, RESULT_SELECT_PICTURE_CUT);
    }
}
