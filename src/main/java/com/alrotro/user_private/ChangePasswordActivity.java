/*
 * Lets a signed-in user change their password: onCreate wires the three fields, onClick validates
 * the old and new values, and uploadPassword starts a ChangePasswordThread that reports back
 * through mhandler on the UI thread. The handler closes the waiting dialog. On success it clears
 * the stored login, returns RESULT_OK and finishes. Fields moldPwd, mnewPwd and mrenewPwd carry
 * the input from onClick to uploadPassword, and mthread is kept so onDestroy can stop an
 * unfinished request.
 */
package com.alrotro.user_private;

import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.server_interface.ChangePasswordThread;

public class ChangePasswordActivity extends ActionBarActivity implements View.OnClickListener {

	private EditText moldPasswordET;
	private EditText mnewPasswordET;
	private EditText mrenewPasswordET;
	private Button mok;
	private TextView mweakHint;
	/**
	 * Holds the running request thread; it stays null until the first upload and is set back to
	 * null after onDestroy stops it.
	 */
	private Thread mthread=null;
	/** “原密码”、“新密码”、“重复新密码”，三个主要字符串数据 */
	private String moldPwd,mnewPwd,mrenewPwd;
	/** 密码的最小长度 */
	private final int mpasswordLen=6;
	/**“等待”窗口 */
	private HintWaittingDialog mpd;
	/**
	 * 消息机制
	 */
	private Handler mhandler=new Handler(){
		// A what of 1 is read as a finished request with a ResponseResult in obj; any other what
		// is shown as an error whose arg1 is passed to the toast as a string resource id.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// mpd is created in uploadPassword before the thread is started, so it exists by the
			// time any message arrives here.
			mpd.dismiss();

			if(msg.what==1){
				ResponseResult rr=(ResponseResult)msg.obj;

				if(rr.isOK){
					Toast.makeText(ChangePasswordActivity.this, R.string.upload_password_ok, Toast.LENGTH_SHORT).show();
					
					//修改密码成功则清除登录信息
					GlobalConfigure.getInstance().getConfigureService().clearLogin();
					
					// RESULT_OK lets the calling screen know the password changed and the saved
					// login is gone.
					setResult(Activity.RESULT_OK);
					finish();
				}
				else{
					Toast.makeText(ChangePasswordActivity.this, R.string.upload_password_fail, Toast.LENGTH_SHORT).show();
				}
			}
			else
				Toast.makeText(ChangePasswordActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
		};
	};


	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_page);


		moldPasswordET=(EditText) findViewById(R.id.password_editText);
		mnewPasswordET=(EditText) findViewById(R.id.password_1_editText);
		mnewPasswordET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The hint is hidden only when the new password has at least 6 characters and is
				// not weak. For example, "abc" keeps it visible because it is too short. These are
				// the same checks onClick makes before uploading.
				if(s.length()>=mpasswordLen && !Utils.isWeakPassword(s.toString())){
					mweakHint.setVisibility(View.GONE);
				}
				else{//长度不足，或为弱密码都算
					mweakHint.setVisibility(View.VISIBLE);
				}
			}
		});
		mrenewPasswordET=(EditText) findViewById(R.id.password_2_editText);
		mweakHint=(TextView) findViewById(R.id.weak_hint_textView);

		mok=(Button) findViewById(R.id.ok_button);
		mok.setOnClickListener(this);

		
		//自定义的补充系统的ActionBar
		Toolbar actionbar=(Toolbar) findViewById(R.id.actionBar);
		//注意：设置后，自动就由此actionbar来负责返回操作了
		setSupportActionBar(actionbar);
	}

	protected void setResult() {
	}

	/*
	 * 退出时不需要响应，彻底结束后台网络进程
	 */
	@Override
	public void onDestroy() {
		//后台线程接收交互，直接强迫终止
		if(mthread!=null && mthread.isAlive()){
			// Interrupting and then joining waits for the request thread to end before the
			// activity is torn down. An InterruptedException during the join is ignored, and the
			// reference is still cleared.
			try{
				mthread.interrupt();
				mthread.join();
			}catch(InterruptedException e){}
			mthread=null;
		}
		super.onDestroy();
	}

	/**
	 * 在菜单创建时，表示在采用系统定义的ActionBar。返回true则显示
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar abarActionBar=getSupportActionBar();
		//不要显示Android系统默认图标、标题等
		abarActionBar.setHomeButtonEnabled(false);
		abarActionBar.setDisplayShowCustomEnabled(true);

		//通过xml文件装载实例化并获得view方法，其中解析出的View的ViewGroup参数2，其用于组装为LayoutParams
		View layoutview=LayoutInflater.from(this).inflate(R.layout.common_menu, null);
		// The custom bar fills the whole action bar width and height, taking the place of the
		// default icon and title.
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
		abarActionBar.setCustomView(layoutview, lp);

		ImageView back=(ImageView) layoutview.findViewById(R.id.back_imageView);
		//为定义的返回按钮增加响应事件
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The back image returns RESULT_CANCELED with no data, so the caller can tell a
				// cancelled change from a successful one.
				setResult(Activity.RESULT_CANCELED,null);
				finish();
			}
		});
		//定义标题
		TextView title=(TextView) layoutview.findViewById(R.id.title_textView);
		title.setText(R.string.change_password_title);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item only finishes, without setting a result.
		case android.R.id.home:

			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		//读入原密码和新密码
		moldPwd=moldPasswordET.getText().toString();
		// Checks run in order and stop at the first failure: empty old password, then empty, short
		// or weak new password. Each new-password failure empties that field through
		// clearPassword, while the old password is kept. For example, new "abc12" (5 characters)
		// fails the length check and the new field is emptied.
		if(moldPwd.equals("")){
			Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.password_null), Toast.LENGTH_SHORT).show();
		}   
		else{
			mnewPwd=mnewPasswordET.getText().toString();
			if(mnewPwd.equals("")){
				Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.new_password_null), Toast.LENGTH_SHORT).show();
				clearPassword();
			}
			else if(mnewPwd.length()<mpasswordLen){//密码为6位或者6位以上
				Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.password_too_short), Toast.LENGTH_SHORT).show();
				clearPassword();
			}
			else if(Utils.isWeakPassword(mnewPwd)){
				Toast.makeText(ChangePasswordActivity.this, R.string.password_weak_error, Toast.LENGTH_SHORT).show();
				clearPassword();
			}
			else{
				uploadPassword();
			}
		}
	}

	/**
	 * 需要清除数据的情况，如“新密码”为空、过短或为弱密码
	 */
	private void clearPassword() {
		mnewPasswordET.setText("");
	}

	private void uploadPassword() {
		mpd=new HintWaittingDialog(this);
		mpd.setMessage(getResources().getString(R.string.upload_password_doing));

		// The repeat field is not compared here; its text is passed to the thread together with
		// the old and new passwords.
		mrenewPwd=mrenewPasswordET.getText().toString();
		mthread=new ChangePasswordThread(mhandler,moldPwd,mnewPwd,mrenewPwd);
		mthread.start();
		// The dialog is shown after the thread starts, and the handler dismisses it when any
		// result message arrives.
		mpd.show();
	}

}
