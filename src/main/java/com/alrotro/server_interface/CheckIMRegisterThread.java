/*
 * Asks the site whether an openid is already bound to an account, on its own thread. The
 * constructor builds the URL, form fields and cookie header, run hands the POST to
 * ClientPostRequestTask, and reponse returns a CheckIMResult whose isRegister carries the answer.
 * Unlike the profile threads, no securityKey is sent.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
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

public class CheckIMRegisterThread extends Thread implements
		ResponseResultListener {
	private ClientPostRequestTask mtask = null;
	private String mopenID;

	/**
	 * isRegister is meaningful only when isOK is true; otherwise it keeps its default false.
	 */
	public static class CheckIMResult extends ResponseResult {
		public boolean isRegister;
	}

	public CheckIMRegisterThread(Handler handler, String openID) {
		String url = GlobalConfigure.getInstance().getConfigureService()
				.getWebsiteURL() + "/index.php?m=native&c=user&a=checkSelrovel";
		mtask = new ClientPostRequestTask(handler, url, this);
		// mopenID must be set before buildUrlEncodedParams runs, or the openid field would be
		// built from null.
		mopenID = openID;
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
		mtask.buildHeader(buildHeader());
	}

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
		params.add(new BasicNameValuePair("openid", mopenID));
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		return params;
	}

	private Header[] buildHeader() {
		Header[] headers = { new BasicHeader("Cookie", "csrf_token=aaa") };
		return headers;
	}

	@Override
	public ResponseResult reponse(String json) {
		CheckIMResult cr = new CheckIMResult();
		cr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			JSONObject result = (JSONObject) jsonParse.nextValue();
			if (result.getString("state").equals("success")) {
				// isOK is set only after selrovelOK is read, so a missing data object or key
				// leaves isOK false and takes the catch path.
				cr.isRegister = result.getJSONObject("data").getBoolean(
						"selrovelOK");
				cr.isOK = true;
			} else {
				cr.errMsg = result.getJSONArray("message").getString(0);
			}
		} catch (JSONException e) {
			cr.errMsg = GlobalConfigure.getInstance().getString(
					R.string.response_error);
		}
		return cr;
	}
}
