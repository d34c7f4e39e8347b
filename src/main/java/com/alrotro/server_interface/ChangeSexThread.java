/*
 * Posts a gender change to the site's native user endpoint on its own thread. It follows the
 * password thread's structure: the constructor builds the URL, cookie header and form fields, run
 * delegates to ClientPostRequestTask, and reponse maps the JSON reply. All request data, including
 * the security key, is captured at construction.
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

public class ChangeSexThread extends Thread implements ResponseResultListener {
	private ClientPostRequestTask mtask = null;
	private int msex;

	public ChangeSexThread(Handler handler, int sex) {
		msex = sex;
		String url = GlobalConfigure.getInstance().getConfigureService()
				.getWebsiteURL() + "/index.php?m=native&c=user&a=doSex";
		mtask = new ClientPostRequestTask(handler, url, this);
		mtask.buildHeader(buildHeader());
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
	}

	/**
	 * Stops the request task first, then the thread.
	 */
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
		String key = GlobalConfigure.getInstance().getConfigureService()
				.getSecurityKey();
		params.add(new BasicNameValuePair("securityKey", key));
		// The int is sent as its decimal text; for example, sex 2 becomes gender=2.
		params.add(new BasicNameValuePair("gender", "" + msex));
		// Matches the csrf_token cookie value set in buildHeader.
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
		ResponseResult rr = new ResponseResult();
		rr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			JSONObject response = (JSONObject) jsonParse.nextValue();
			// Success is decided by state alone. Otherwise message[0] is the error, and a missing
			// or empty message array yields response_error.
			if (response.getString("state").equals("success")) {
				rr.isOK = true;
			} else {
				rr.errMsg = response.getJSONArray("message").getString(0);
			}

		} catch (JSONException e) {
			rr.isOK = false;
			rr.errMsg = GlobalConfigure.getInstance().getString(
					R.string.response_error);
		}
		return rr;
	}
}
