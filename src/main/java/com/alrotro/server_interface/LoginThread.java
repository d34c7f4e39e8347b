/*
 * Sends a login form post to the site and turns the JSON reply into a LoginResult holding the user
 * details, the IM settings and an optional security key. The constructor stores the credentials,
 * then builds the form fields and a cookie header into a ClientPostRequestTask that is given this
 * object as its listener. run executes that task on the current thread, and reponse parses the
 * reply text. The credential fields must be set before buildUrlEncodedParams is called, because it
 * reads them.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.im.IMInfo;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;
import com.alrotro.user_private.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginThread extends Thread implements ResponseResultListener {

	private ClientPostRequestTask mtask = null;
	private String muserName;
	private String mpassWord;
	private String mcode;
	
	/**
	 * Result of a login. The constructor creates ui and imInfo empty, so reponse can fill their
	 * fields directly without null checks. securityKey stays null when the reply leaves it out.
	 */
	public static class LoginResult extends ResponseResult {
		public UserInfo ui = null;
		public IMInfo imInfo = null;
		public String securityKey = null;
		LoginResult() {
			ui = new UserInfo();
			imInfo = new IMInfo();
		}
	}
	
	/**
	 * The whole request is prepared here, so its content is fixed once the object is built. A null
	 * code is sent as an empty string.
	 */
	public LoginThread(Handler handler, String userName, String password, String code) {
		muserName = userName;
		mpassWord = password;
		mcode = code;
		if (mcode == null)
			mcode = "";
		
		String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() + ServerInterfaceUtils.LOGIN_URL;
		mtask = new ClientPostRequestTask(handler, url, this);
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
		mtask.buildHeader(buildHeader());
	}
	
	/**
	 * Stops the request task and also sets this thread's interrupt flag.
	 */
	@Override
	public void interrupt() {
		mtask.interrupt();
		super.interrupt();
	}

	@Override
	public void run() {
		mtask.run();
	}
	
	private List<NameValuePair> buildUrlEncodedParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", muserName));
		params.add(new BasicNameValuePair("password", mpassWord));
		params.add(new BasicNameValuePair("code", mcode));
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		
		return params;
	}
	
	private Header[] buildHeader() {
		// The csrf_token value in this cookie is the same literal that is sent as the csrf_token
		// form field. The session id comes from Utils.getUUID.
		String cookie = "csrf_token=aaa; PHPSESSID=" + Utils.getUUID();
		Header [] headers = {new BasicHeader("Cookie", cookie)};
		
		return headers;
	}
	
	@Override
	public ResponseResult reponse(String json) {
		LoginResult lr = new LoginResult();
		lr.isOK = false;
		
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			final JSONObject result = (JSONObject) jsonParse.nextValue();
			// A missing state, data, userinfo or selrovelSetting key, or any missing required
			// field inside them, throws JSONException. That lands in the catch below with the
			// generic response_error text.
			if (result.getString("state").equals("success")) {
				final JSONObject data = result.getJSONObject("data");
				if (data.has("securityKey"))
					lr.securityKey = data.getString("securityKey");
				
				final JSONObject userinfo = data.getJSONObject("userinfo");
				lr.ui.userID = userinfo.getInt("uid");
				lr.ui.userName = userinfo.getString("username");
				lr.ui.userPortrait = userinfo.getString("avatar");
				lr.ui.userSex = userinfo.getInt("gender");
				
				final JSONObject iminfo = data.getJSONObject("selrovelSetting");
				lr.imInfo.isRegisterIM = iminfo.getBoolean("selrovelOK");
				lr.imInfo.org = iminfo.getString("org");
				lr.imInfo.domain = iminfo.getString("domain");
				lr.imInfo.appKey = iminfo.getString("appKey");
				lr.imInfo.openID = iminfo.getString("openid");
				lr.imInfo.secretToken = iminfo.getString("secretToken");
				
				// isOK is set last, so a reply that fails partway through never reports success,
				// even though ui and imInfo may already be partly filled.
				lr.isOK = true;
			}
			else {
				// On failure, the first entry of the message array becomes errMsg. If that array
				// is missing, the catch replaces errMsg with the generic text.
				lr.errMsg = result.getJSONArray("message").getString(0);
				lr.isOK = false;
			}
		} catch (JSONException e) {
			lr.isOK = false;
			lr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		
		return lr;
	}

}
