/*
 * Signs a user in with a username and password or through a third-party account, then stores the
 * session and finishes with RESULT_OK. A password login runs in two background steps:
 * LoginVerifyCodeThread first checks whether a verification code is needed, then LoginThread
 * performs the login. Both report back through mhandler on the main thread. If a code is needed,
 * VerificationCodeActivity opens, and its result restarts LoginThread with the code. Third-party
 * logins go through the ThirdLoginClass held in mtlc, which answers through loginOK, loginError or
 * loginCancel, and an unbound account is sent to ThirdLoginRegisterActivity. saveLoginInfo is the
 * shared last step of both paths.
 */
package com.alrotro.user_login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.background_service.BackThreadManager;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.StorageService;
import com.alrotro.server_interface.LoginThread;
import com.alrotro.server_interface.LoginVerifyCodeThread;

import java.util.ArrayList;

public class LoginActivity extends ActionBarActivity implements ThirdLoginListener {
    private EditText musernameET;
    private EditText mpasswordET;
    private Button mloginBn;
    private ListView mthirdLoginLV;
    private ArrayList<ThirdLoginInfo> mthirdLoginList;
    private HintWaittingDialog mpd;

    private Thread mloginVCThread = null; // 判断是否需要验证码线程
    /**
     * Set when a LoginThread starts and cleared by every message mhandler receives; onDestroy
     * interrupts and joins it if it is still alive.
     */
    private Thread mloginThread = null;
    /**
     * The third-party login in use; a tap on a supported list row replaces it, and onDestroy
     * closes it.
     */
    private ThirdLoginClass mtlc = null;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the two
     * returning screens apart.
     */
    private int INTENTRESULT_THIRDLOGINREGISTER = 0;
    private int INTENTRESULT_VERIFYCODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        // Empty placeholder until loadInitThirdLogin replaces it with the stored list.
        mthirdLoginList = new ArrayList<ThirdLoginInfo>();
        // One watcher is shared by both fields because it rechecks both of them on every change.
        CheckInputValid civ = new CheckInputValid();

        musernameET = (EditText) findViewById(R.id.username_text);
        musernameET.addTextChangedListener(civ);

        mpasswordET = (EditText) findViewById(R.id.password_text);
        mpasswordET.addTextChangedListener(civ);

        // 清除用户名输入框
        ImageView iv = (ImageView) findViewById(R.id.clear_username_imageView);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musernameET.getText().clear();
            }
        });

        // 清除密码输入框
        iv = (ImageView) findViewById(R.id.clear_password_imageView);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpasswordET.getText().clear();
            }
        });

        // 登录按钮
        mloginBn = (Button) findViewById(R.id.login_button);
        mloginBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a fresh verification-code check, and its reply arrives in
                // mhandler. Showing the dialog after start works because mhandler handles the
                // reply on the main thread only after this click handler returns.
                mloginVCThread = new LoginVerifyCodeThread(mhandler);
                mloginVCThread.start();
                mpd.show();
            }
        });

        // 忘记密码按钮
        TextView forgetTV = (TextView) findViewById(R.id.forgetpw_textview);
        forgetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RetrievePasswordGuideActivity.class);
                startActivity(intent);
            }
        });

        mthirdLoginLV = (ListView) findViewById(R.id.thirdlogin_listView);
        // Created after the click listeners above, which is enough because those listeners only
        // run once onCreate has returned.
        mpd = new HintWaittingDialog(this);
        mpd.setMessage(getResources().getString(R.string.loginning));

        loadInitThirdLogin();

        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Relies on onCreate having installed the toolbar as the support action bar, and replaces
        // its contents with the shared common_menu layout.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        TextView tv = (TextView)customMenu.findViewById(R.id.title_textView);
        tv.setText(getResources().getString(R.string.login_page_title));

        ImageView iv = (ImageView)customMenu.findViewById(R.id.back_imageView);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon leaves the screen as cancelled, so the caller can tell that no
                // login happened.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Closes the third-party login and interrupts LoginVerifyCodeThread and LoginThread. join
        // blocks the main thread until each thread ends, and an interrupt during the wait is
        // ignored. Messages they already posted are then dropped.
        if (mtlc != null) {
            mtlc.close();
            mtlc = null;
        }

        if (mloginVCThread != null && mloginVCThread.isAlive()) {
            try {
                mloginVCThread.interrupt();
                mloginVCThread.join();
            } catch(InterruptedException e) {

            }
        }
        mloginVCThread = null;

        if (mloginThread != null && mloginThread.isAlive()) {
            try {
                mloginThread.interrupt();
                mloginThread.join();
            } catch(InterruptedException e) {

            }
            mloginThread = null;
        }
        mhandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * 加载初始的第三方登录选项
     */
    private void loadInitThirdLogin() {
        // The options come from storage; the adapter and the click listener both index this same
        // list by position.
        mthirdLoginList = GlobalConfigure.getInstance().getStorageService().getThirdLoginInfos();
        mthirdLoginLV.setAdapter(new MyListViewAdapter());
        mthirdLoginLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only options that connectThirdLogin accepts start a login; for any other name
                // the tap does nothing.
                if (connectThirdLogin(mthirdLoginList.get(position))) {
                    // 发起第三方登录
                    mtlc.doThirdLogin();
                }
            }
        });
    }

    // 链接指定的第三方登录,失败返回false
    private boolean connectThirdLogin(ThirdLoginInfo info) {
        // Only "qq" and "weibo" create a ThirdLoginClass and return true; "weixin", "taobao" and
        // any other name return false and leave mtlc as it was. For example, a tap on a "weibo"
        // row makes mtlc a ThirdLoginWeibo, and the caller then calls doThirdLogin on it.
        if (info.appName.equals("qq")) {
            mtlc = new ThirdLoginQQ(info, this, LoginActivity.this);
        } else if (info.appName.equals("weixin")) {
            return false;
        } else if (info.appName.equals("taobao")) {
            return false;
        } else if (info.appName.equals("weibo")) {
            mtlc = new ThirdLoginWeibo(info, this, LoginActivity.this);
        } else {
            return false;
        }

        return true;
    }

    private void saveLoginInfo(LoginThread.LoginResult lr) {
        // Persists the session: first the user name, security key and user ID, then the IM
        // settings from the login result.
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        cs.setLoginUser(lr.ui.userName);
        cs.setSecurityKey(lr.securityKey);
        cs.setLoginUserID(lr.ui.userID);

        cs.setIsRegisterIM(lr.imInfo.isRegisterIM);
        cs.setIMORG(lr.imInfo.org);
        cs.setIMDomain(lr.imInfo.domain);
        cs.setIMAppKey(lr.imInfo.appKey);
        cs.setIMOpenId(lr.imInfo.openID);
        cs.setIMSecretToken(lr.imInfo.secretToken);

        // 保存用户信息
        StorageService ss = GlobalConfigure.getInstance().getStorageService();

        // The portrait URL is copied into the download task before it is blanked on the user info.
        // The stored user therefore has an empty portrait while the background task fetches the
        // image, and swapping these steps would lose the URL.
        BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
        pinfo.portraitUrl = lr.ui.userPortrait;
        pinfo.userName = lr.ui.userName;
        lr.ui.userPortrait = "";
        ss.addUserInfo(lr.ui);
        // 后台线程下载头像
        GlobalConfigure.getInstance().getBackThreadManager().addDownloadPortraitTask(pinfo);
    }

    // 登录验证code线程的处理函数
    private Handler mhandler = new Handler() {
        // Bound to the looper of the thread that constructs the activity, which is the main
        // thread, so the UI work below runs there. A message whose what is 1 carries a result
        // object in obj; any other what carries a string resource id in arg1, which is shown as
        // the error.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every message clears the login thread reference; only the branch below that starts a
            // new LoginThread sets it again.
            mloginThread = null;
            if (msg.what == 1) {
                // 登录验证code
                if (msg.obj.getClass().equals(LoginVerifyCodeThread.VerifyCodeResult.class)) {
                    LoginVerifyCodeThread.VerifyCodeResult vcr = (LoginVerifyCodeThread.VerifyCodeResult)msg.obj;
                    // isOK with isShow means a code is required: the dialog closes, the code
                    // screen opens, and the flow continues in onActivityResult. isOK without
                    // isShow logs in at once with an empty code.
                    if (vcr.isOK) {
                        if (vcr.isShow) {
                            mpd.dismiss();

                            // 显示验证码
                            Intent intent = new Intent(LoginActivity.this, VerificationCodeActivity.class);
                            startActivityForResult(intent, INTENTRESULT_VERIFYCODE);
                        } else {
                            // 登录
                            mloginThread = new LoginThread(mhandler, musernameET.getText().toString().trim(), mpasswordET.getText().toString(), "");
                            mloginThread.start();
                        }
                    } else {
                        mpd.dismiss();
                        // 显示错误信息
                        Toast.makeText(LoginActivity.this, vcr.errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.obj.getClass().equals(LoginThread.LoginResult.class)) {
                    // A login reply always closes the waiting dialog, whether the login succeeded
                    // or not.
                    mpd.dismiss();

                    LoginThread.LoginResult lr = (LoginThread.LoginResult)msg.obj;
                    if (lr.isOK) {
                        // 保存登录信息
                        saveLoginInfo(lr);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, lr.errMsg, Toast.LENGTH_SHORT).show();
                        // A failed login also logs out of any third-party session that is open.
                        if (mtlc != null) {
                            mtlc.doThirdLogout();
                        }
                    }
                }
            } else {
                mpd.dismiss();
                // msg.arg1 must be a valid string resource id, or getString throws.
                Toast.makeText(LoginActivity.this, getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
                if (mtlc != null) {
                    mtlc.doThirdLogout();
                }
            }
        }
    };

    @Override
    public void loginOK(ThirdLoginClass.ThirdLoginAuthInfo authInfo, LoginThread.LoginResult lr) {
        // A successful result with no security key is treated as an account that is not yet bound,
        // so the third-party identity goes to ThirdLoginRegisterActivity. With a key, the session
        // is saved and the screen closes.
        if (lr.isOK) {
            if (lr.securityKey == null) {
                Intent intent = new Intent(this, ThirdLoginRegisterActivity.class);
                intent.putExtra("thirdUserName", lr.ui.userName);
                intent.putExtra("thirdSex", lr.ui.userSex);
                intent.putExtra("platformName", authInfo.appName);
                intent.putExtra("accessToken", authInfo.accessToken);
                intent.putExtra("openID", authInfo.openID);
                startActivityForResult(intent, INTENTRESULT_THIRDLOGINREGISTER);
            } else {
                saveLoginInfo(lr);
                setResult(RESULT_OK);
                finish();
            }
        } else {
            // Falls back to a generic response error when the result carries no message.
            if (lr.errMsg != null) {
                Toast.makeText(this, lr.errMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void loginError(String platformName, String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loginCancel(String platformName) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the register screen always logs out of the third-party session. On any
        // result other than RESULT_OK, the stored login is also cleared.
        if (requestCode == INTENTRESULT_THIRDLOGINREGISTER) {
            // 从第三方登录注册或绑定界面返回
            mtlc.doThirdLogout();

            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                GlobalConfigure.getInstance().getConfigureService().clearLogin();
            }
        } else if (requestCode == INTENTRESULT_VERIFYCODE && resultCode == RESULT_OK) {
            // 验证码返回
            String code = intent.getStringExtra("vcode");
            // Only a RESULT_OK reply with a non-null "vcode" restarts the login. The dialog closed
            // before the code screen opened is shown again here.
            if (code != null) {
                // 登录
                mloginThread = new LoginThread(mhandler, musernameET.getText().toString().trim(), mpasswordET.getText().toString(), code);
                mloginThread.start();
                mpd.show();
            }
        }
    }

    /**
     * Enables the login button only while both fields hold at least one character, and spaces
     * count as characters.
     */
    private class CheckInputValid implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // 如果username和password都不为空,按钮enable,否则按钮disable
            if ((musernameET.getText().length() > 0) && (mpasswordET.getText().length() > 0)) {
                mloginBn.setEnabled(true);
            } else {
                mloginBn.setEnabled(false);
            }
        }
    }

    // 第三方登录界面
    private class ThirdLoginListViewHolder extends LinearLayout implements View.OnClickListener {

        private ImageView mimage;
        private TextView mtext;
        private ThirdLoginInfo minfo;

        /**
         * Each row is itself a LinearLayout that inflates its row layout into itself, so the
         * adapter can return it as a view and later recycle it.
         */
        public ThirdLoginListViewHolder(Context context, ThirdLoginInfo info) {
            super(context);
            minfo = info;
            initUI();
        }

        private void initUI() {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.third_login_listview_holder, this);

            mimage = (ImageView)findViewById(R.id.third_login_imageView);
            mtext = (TextView)findViewById(R.id.third_login_textView);

            loadImg(minfo);
        }

        public void loadImg(ThirdLoginInfo info) {
            String name;
            minfo = info;

            // Maps the four known names to an icon and a label. For any other name it returns
            // before touching the views and leaves them as they were. For "qq", the label is the
            // QQ string followed by the login string.
            if (minfo.appName.equals("qq")) {
                mimage.setImageResource(R.drawable.img_login_qq);
                name = getResources().getString(R.string.login_qq);
            } else if (minfo.appName.equals("weibo")) {
                mimage.setImageResource(R.drawable.img_login_weibo);
                name = getResources().getString(R.string.login_weibo);

            } else if (minfo.appName.equals("weixin")) {
                mimage.setImageResource(R.drawable.img_login_weixin);
                name = getResources().getString(R.string.login_weixin);

            } else if (minfo.appName.equals("taobao")) {
                mimage.setImageResource(R.drawable.img_login_taobao);
                name = getResources().getString(R.string.login_taobao);

            } else {
                return;
            }

            mtext.setText(name + getResources().getString(R.string.login));
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class MyListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows mthirdLoginList. getItem and getItemId return fixed values, so
            // item clicks read the list by position instead.
            return mthirdLoginList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThirdLoginListViewHolder holder;
            // A recycled convertView can be cast because every row this adapter creates is a
            // ThirdLoginListViewHolder; loadImg rebinds it to the new position.
            if (convertView == null) {
                holder = new ThirdLoginListViewHolder(LoginActivity.this, mthirdLoginList.get(position));
            } else {
                holder = (ThirdLoginListViewHolder)convertView;
                holder.loadImg(mthirdLoginList.get(position));
            }

            return holder;
        }
    }
}
