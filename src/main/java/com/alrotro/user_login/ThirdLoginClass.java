/*
 * Base class for third-party logins. A subclass overrides doThirdLogin and doThirdLogout, fills
 * mauthInfo's openID and accessToken from the provider, then calls startLocalLogin.
 * startLocalLogin shows a waiting dialog and runs a ThirdLoginThread against the app's server.
 * mloginHandler dismisses that dialog and forwards success or failure to the listener. close
 * interrupts that thread and waits for it to end.
 */
package com.alrotro.user_login;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.server_interface.LoginThread;
import com.alrotro.server_interface.ThirdLoginThread;

public class ThirdLoginClass {
	public static int LOGIN_FAIL = -1;
	public static int LOGIN_CANCEL = 0;
	public static int LOGIN_OK = 1;
	
	public static class ThirdLoginAuthInfo{
		public String appName;
		public String openID;
		public String accessToken;
	}
	
	protected Activity mcontext;
	protected String mappName;
	protected String mappID;
	protected ThirdLoginAuthInfo mauthInfo;
	protected ThirdLoginListener mlistener;
	protected String mwebsite;
	protected Thread mthread = null;
	private HintWaittingDialog mpd;
	protected Handler mloginHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// mpd is always assigned before the thread starts, so it exists when a result arrives.
			mpd.dismiss();
			if(msg.what == 1){				
				mlistener.loginOK(mauthInfo, (LoginThread.LoginResult)msg.obj);
			}else{
				// arg1 is a string resource id, resolved here into the error message passed to the
				// listener.
				mlistener.loginError(mappName, mcontext.getResources().getString(msg.arg1));
			}
		}
	};
	
	public ThirdLoginClass(ThirdLoginInfo appInfo, Activity context, ThirdLoginListener listener){
		mappName = appInfo.appName;
		mappID = appInfo.appID;
		mcontext = context;
		mauthInfo = new ThirdLoginAuthInfo();
		mauthInfo.appName = mappName;
		mlistener = listener;
		mwebsite =GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
	}
	
	public void doThirdLogin(){
		
	}
	
	public void doThirdLogout(){
		
	}
	
	protected void startLocalLogin(){
		try {
			mpd = new HintWaittingDialog(mcontext);
			mpd.setMessage(mcontext.getResources().getString(R.string.verify_third_login_doing));
			// openID and accessToken must already be set by the subclass; they are sent to the
			// server with the provider name.
			mthread = new ThirdLoginThread(mloginHandler, mauthInfo.appName, mauthInfo.openID, mauthInfo.accessToken);
			mthread.start();
			mpd.show();
		} catch (IllegalThreadStateException e) {
			Toast.makeText(mcontext, R.string.login_exception, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void close(){
		if(mthread != null && mthread.isAlive()){
			mthread.interrupt();
			try {
				// Blocks the caller until the worker exits; an interrupt during the wait is
				// swallowed and the reference is still cleared.
				mthread.join();
			} catch (InterruptedException e) {
			}
			mthread = null;
		}
	}
}
