/*
 * Fetches the service agreement text with a GET request and returns it in a ClauseResult. The
 * constructor builds a ClientGetRequestTask whose only URL parameter asks for JSON output, and no
 * cookie header is set. run executes the task on this thread, and reponse copies the data string
 * into clause.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ClientGetRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceClauseThread extends Thread implements ResponseResultListener {
	private ClientGetRequestTask mtask = null;
	
	/**
	 * clause stays null unless the reply reports success.
	 */
	public static class ClauseResult extends ResponseResult {
		public String clause;
	}
	
	public ServiceClauseThread(Handler handler) {
		String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() + ServerInterfaceUtils.GET_SERVICE_CLAUSE_URL;
		
		mtask = new ClientGetRequestTask(handler, url, this);
		mtask.buildUrlParams(buildUrlParams());
	}
	
	private List<NameValuePair> buildUrlParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("_json", "1"));
		
		return params;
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

	@Override
	public ResponseResult reponse(String json) {
		ClauseResult cr = new ClauseResult();
		cr.isOK = false;
		
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			final JSONObject result = (JSONObject) jsonParse.nextValue();
			if (result.getString("state").equals("success")) {
				// data is read as a string. A missing data key throws JSONException, and the
				// result gets the generic error text instead.
				cr.clause = result.getString("data");
				cr.isOK = true;
			}
			else {
				// On failure, errMsg is the first entry of the message array. The catch supplies
				// the generic text if that array is absent.
				cr.errMsg = result.getJSONArray("message").getString(0);
				cr.isOK = false;
			}
		} catch (JSONException e) {
			cr.isOK = false;
			cr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		
		return cr;
	}

}
