/*
 * Asks the phpwind service for this site's current address and stores it as the website URL. The
 * constructor fixes the endpoint. run adds the siteid parameter, executes the GET through
 * ClientGetRequestUtil and forwards the resulting Message to the handler. reponse, registered as
 * the util's listener, parses the reply. The server_interface threads read getWebsiteURL in their
 * constructors, so a URL stored here only reaches threads created afterward.
 */
package com.alrotro.phpwind_interface;

import android.os.Handler;
import android.os.Message;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ClientGetRequestUtil;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckNewSiteTask implements ResponseResultListener {
	private Handler mhandler = null;
	private ClientGetRequestUtil mutil = null;

	/**
	 * The endpoint is the phpwind base URL plus CHECK_NEW_SITE; the request parameters are added
	 * later, in run.
	 */
	public CheckNewSiteTask(Handler handler) {
		mhandler = handler;
		// build url
		String server = GlobalConfigure.getInstance().getPhpwindUrl();
		server = server + OfficialInterfaceUtils.CHECK_NEW_SITE;
		mutil = new ClientGetRequestUtil(server, this);
	}

	public void interrupt() {
		mutil.close();
	}

	public void run() {
		// build parameters
		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		String id = GlobalConfigure.getInstance().getWebSiteID();
		urlParams.add(new BasicNameValuePair("siteid", id));
		mutil.buildUrlParams(urlParams);
		// send request
		Message msg = mutil.done();
		if (mhandler != null) {
			mhandler.sendMessage(msg);
		}
	}

	@Override
	public ResponseResult reponse(String json) {
		ResponseResult rr = new ResponseResult();
		rr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			JSONObject response = (JSONObject) jsonParse.nextValue();
			// Only status 200 counts as success and stores data.siteUrl; any other status leaves
			// isOK false with the check_website_error text.
			if (response.getInt("status") == 200) {
				rr.isOK = true;
				String newUrl = response.getJSONObject("data").getString("siteUrl");
				GlobalConfigure.getInstance().getConfigureService().setWebsiteURL(newUrl);
			} else {
				rr.errMsg = GlobalConfigure.getInstance().getResources().getString(R.string.check_website_error);
			}

		} catch (JSONException e) {
			rr.isOK = false;
			rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return rr;
	}

}
