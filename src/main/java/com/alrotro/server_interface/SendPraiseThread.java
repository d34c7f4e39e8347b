/*
 * Posts a like for a thread id and reports whether the server accepted it. The constructor builds
 * the cookie header and the form body into a ClientPostRequestTask with this object as listener.
 * run executes the task on this thread, and reponse checks only the state field of the reply.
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

public class SendPraiseThread extends Thread implements ResponseResultListener {
	private ClientPostRequestTask mtask = null;
	private int mtid;
	
	/**
	 * Adds nothing to ResponseResult. Because it is a non-static inner class, each instance holds
	 * a reference to its SendPraiseThread.
	 */
	public class PraiseResult extends ResponseResult {
		
	}
	
	public SendPraiseThread(Handler handler, int tid) {
		mtid = tid;
		String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() + ServerInterfaceUtils.SEND_PRAISE_URL;
		mtask = new ClientPostRequestTask(handler, url, this);
		
		mtask.buildHeader(buildHeader());
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
	}
	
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
		// The security key is read from the configure service at construction time, so a key
		// stored later has no effect on this request.
		String key = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		params.add(new BasicNameValuePair("securityKey", key));
		// typeid is always 1, and fromid is the thread id written in decimal; for example, a tid
		// of 42 is sent as "42".
		params.add(new BasicNameValuePair("typeid", "1"));
		params.add(new BasicNameValuePair("fromid", mtid + ""));
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		
		return params;
	}
	
	private Header[] buildHeader() {
		Header [] headers = {new BasicHeader("Cookie", "csrf_token=aaa")};
		
		return headers;
	}

	@Override
	public ResponseResult reponse(String json) {
		PraiseResult pr = new PraiseResult();
		pr.isOK = false;

		try {
			JSONTokener jsonParse = new JSONTokener(json);
			final JSONObject response = (JSONObject) jsonParse.nextValue();
			if (response.getString("state").equals("success")) {
				pr.isOK = true;
			}
			else {
				// On failure, errMsg is the first entry of the message array. A missing array
				// falls through to the generic text in the catch.
				pr.errMsg = response.getJSONArray("message").getString(0);
			}
		} catch (JSONException e) {
			pr.isOK = false;
			pr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		
		return pr;
	}

}
