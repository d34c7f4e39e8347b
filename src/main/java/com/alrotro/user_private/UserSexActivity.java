/*
 * Lets the user choose their sex. It highlights the value passed in the "sex" extra and lets the
 * user toggle between two panels. On confirm it returns at once when nothing changed; otherwise it
 * uploads the change on a ChangeSexThread, which reports back through mhandler on the main thread.
 * The handler dismisses the waiting dialog and, on success, stores the value locally and returns
 * it as RESULT_OK with the same "sex" extra. msex holds the starting value and msexChange the
 * current choice; any difference between them triggers the upload.
 */
package com.alrotro.user_private;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.server_interface.ChangeSexThread;

public class UserSexActivity extends ActionBarActivity implements View.OnClickListener {
	private LinearLayout mmaleLL;
	private LinearLayout mfemaleLL;
	/**
	 * These values are sent and received in the "sex" extra; selected treats anything other than
	 * SEX_MAN as female.
	 */
	private final static int SEX_MAN = 0;
	private final static int SEX_WOMAN = 1;
	private int msex; // 传递进来的数据
	private int msexChange; // 修改后的数据
	private Thread mthread = null;
	private HintWaittingDialog mpd = null;
	
	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.select_sex_page);
		// 设置按钮监听
		Button bn = (Button) findViewById(R.id.ok_button);
		bn.setOnClickListener(this);
		
		mmaleLL = (LinearLayout) findViewById(R.id.male_LinearLayout);
		mfemaleLL = (LinearLayout) findViewById(R.id.female_LinearLayout);
		
		mmaleLL.setOnClickListener(this);
		mfemaleLL.setOnClickListener(this);
		
		// A missing extra defaults to 0, which is SEX_MAN.
		msex = getIntent().getIntExtra("sex", 0);
		msexChange = msex;
		selected(msex);
		
		// 设置actionBar
		Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
	}
	
	@Override
	public void onDestroy() {
		try {
			// Interrupting and then joining blocks this main-thread callback until the upload
			// thread has exited.
			if(mthread != null && mthread.isAlive()) {
				mthread.interrupt();
				mthread.join();
			}
		}catch(Exception e) {}
		mthread = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 设置actionBar显示模式
		ActionBar bar = super.getSupportActionBar();
    	
    	// The title bar is a custom view inflated each time the menu is created. Its back arrow
    	// closes the screen with RESULT_CANCELED.
    	bar.setHomeButtonEnabled(false);
    	bar.setDisplayShowCustomEnabled(true);// 设置显示自定义view
    	View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
    	ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
    	bar.setCustomView(customMenu,lp);
    	
    	TextView title = (TextView)customMenu.findViewById(R.id.title_textView);
    	title.setText(getResources().getString(R.string.select_sex));
    	
    	ImageView back = (ImageView)customMenu.findViewById(R.id.back_imageView);
    	back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
    		
    	});
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.ok_button:
			// The dialog is assigned before the thread starts, so mhandler's dismiss always finds
			// it set. The break leaves the activity open until the handler replies.
			if(msex != msexChange) {
				mpd = new HintWaittingDialog(this);
				mpd.setMessage(getResources().getString(R.string.upload_sex_doing));
				
				mthread = new ChangeSexThread(mhandler, msexChange);
				mthread.start();
				mpd.show();
				break;
			}
			// When nothing changed, the intent that started this activity is reused to carry the
			// result.
			Intent intent = getIntent();
			intent.putExtra("sex", msexChange);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.male_LinearLayout:
			// Tapping the panel that is already chosen does nothing.
			if(msexChange == SEX_MAN) break;
			msexChange = SEX_MAN;
			selected(msexChange);
			break;
		case R.id.female_LinearLayout:
			if(msexChange == SEX_WOMAN) break;
			msexChange = SEX_WOMAN;
			selected(msexChange);
			break;
		}
	}
	
	private void selected(int sex) {
		if(sex == SEX_MAN) {
			mmaleLL.setBackgroundResource(R.drawable.blue_frame_style);
			mfemaleLL.setBackgroundResource(R.drawable.grey_frame_style);
		}
		else {
			mmaleLL.setBackgroundResource(R.drawable.grey_frame_style);
			mfemaleLL.setBackgroundResource(R.drawable.blue_frame_style);
		}
	}
	
	private void saveSexLocal() {
		String userName = GlobalConfigure.getInstance().getConfigureService().getLoginUser();
		GlobalConfigure.getInstance().getStorageService().freshUserSex(userName, msexChange);
	}
	
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main thread's looper and its callbacks may touch views.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mpd.dismiss();
			// what == 1 carries a ResponseResult in obj. When isOK is false the handler only shows
			// a toast, so the user can retry or go back.
			if(msg.what == 1) {
				ResponseResult rr = (ResponseResult)msg.obj;
				if(rr.isOK) {
					Toast.makeText(UserSexActivity.this, R.string.upload_sex_ok, Toast.LENGTH_SHORT).show();
					// Local storage is updated only after the server has accepted the change.
					saveSexLocal();
					Intent intent = getIntent();
					intent.putExtra("sex", msexChange);
					setResult(RESULT_OK, intent);
					finish();
				}
				else {
					Toast.makeText(UserSexActivity.this, R.string.upload_sex_fail, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				// Any other what is treated as an error whose arg1 is passed to Toast.makeText as
				// a string resource id.
				Toast.makeText(UserSexActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
