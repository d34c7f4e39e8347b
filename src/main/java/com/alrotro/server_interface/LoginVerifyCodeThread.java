/*
 * Asks the site whether the login form should show a verification code. The request is a post
 * carrying only the csrf_token and _json fields plus a cookie header. The constructor prepares a
 * ClientPostRequestTask with this object as listener, run executes it on the current thread, and
 * reponse reads the boolean data field into a VerifyCodeResult.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginVerifyCodeThread extends Thread implements ResponseResultListener {
	private ClientPostRequestTask mtask = null;
	
	public LoginVerifyCodeThread(Handler handler) {
		String server = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() + ServerInterfaceUtils.SHOWVERIFYCODE_URL;
		mtask = new ClientPostRequestTask(handler, server, this);
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
		mtask.buildHeader(buildHeader());
	}
	
	@Override
	public void interrupt() {
		// Stops the request task and also flags this thread as interrupted.
		mtask.interrupt();
		super.interrupt();
	}

	@Override
	public void run() {
		mtask.run();
	}
	
	private Header[] buildHeader() {
		String cookie = "csrf_token=aaa; PHPSESSID=" + Utils.getUUID();
		Header [] headers = {new BasicHeader("Cookie", cookie)};
		
		return headers;
	}
	
	private List<NameValuePair> buildUrlEncodedParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		
		return params;
	}
	
	/**
	 * isShow carries the server's answer. reponse never fills url, so it stays null.
	 */
	public static class VerifyCodeResult extends ResponseResult {
		public boolean isShow;
		public String url = null;
	}

	@Override
	public ResponseResult reponse(String json) {
		VerifyCodeResult vcr = new VerifyCodeResult();
		vcr.isOK = false;
		
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			final JSONObject result = (JSONObject) jsonParse.nextValue();
			if (result.getString("state").equals("success")) {
				// If data cannot be read as a boolean, a JSONException is thrown and the result
				// gets the generic error text instead.
				vcr.isShow = result.getBoolean("data");
				vcr.isOK = true;
			}
			else {
				// On failure, errMsg is the first entry of the message array. If that array is
				// absent, the catch substitutes the generic text.
				vcr.errMsg = result.getJSONArray("message").getString(0);
				vcr.isOK = false;
			}
		} catch (JSONException e) {
			vcr.isOK = false;
			vcr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		
		return vcr;
	}

}
