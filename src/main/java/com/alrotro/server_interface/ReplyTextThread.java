/*
 * Posts a reply, made of text and optional attached pictures, to a thread on the site, then
 * reports whether the server accepted it. The constructor copies its arguments, then builds the
 * form body, a URL parameter carrying the page id and a cookie header into a
 * ClientPostRequestTask. run executes that task on this thread, and reponse checks the state
 * field. The fields must be set before the builders run, because each builder reads them.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.LocationService;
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

public class ReplyTextThread extends Thread implements ResponseResultListener {

	private ClientPostRequestTask mtask = null;
	private String mpageID;
	private String mtid;
	private String mpid;
	private String mtext;
	private ArrayList<String> mpictureIDs;
	private String msecurityKey;
	
	public ReplyTextThread(Handler handler, String pageID, String tid, String pid, String text,
			ArrayList<String> pictureIDs, String securityKey) {
		mpageID = pageID;
		mtid = tid;
		mpid = pid;
		mtext = text;
		// A null picture list becomes an empty one, so the loop in buildUrlEncodedParams always
		// has a list to size.
		if (pictureIDs != null)
			mpictureIDs = pictureIDs;
		else
			mpictureIDs = new ArrayList<String>();
		msecurityKey = securityKey;
		String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() + ServerInterfaceUtils.REPLAY_TEXT_URL;
		mtask = new ClientPostRequestTask(handler, url, this);
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
		mtask.buildUrlParams(buildUrlParams());
		mtask.buildHeader(buildHeader());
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
	
	/**
	 * The page id goes into the URL as fid rather than into the form body.
	 */
	private List<NameValuePair> buildUrlParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fid", mpageID));
		
		return params;
	}
	
	private List<NameValuePair> buildUrlEncodedParams() {
		// The location is read once, when the request is built in the constructor, not when it is
		// sent.
		LocationService.LocationInfo li = LocationService.getLocation();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("securityKey", msecurityKey));
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		
		params.add(new BasicNameValuePair("atc_content", mtext));
		// A pid of "0" means no pid field is sent at all. Any other value, including an empty
		// string, is sent.
		if (!mpid.equals("0"))
			params.add(new BasicNameValuePair("pid", mpid));
		params.add(new BasicNameValuePair("tid", mtid));
		params.add(new BasicNameValuePair("created_address", li.location));
		params.add(new BasicNameValuePair("area_code", li.cityCode));

		int len = mpictureIDs.size();
		// Each picture id becomes its own field with an empty description. For example, ids "12"
		// and "34" give the fields flashatt[12][desc] and flashatt[34][desc].
		for (int i=0; i<len; i++) {
			String flashatt = "flashatt[" + mpictureIDs.get(i) + "][desc]";
			params.add(new BasicNameValuePair(flashatt, ""));
		}
		
		return params;
	}
	
	/**
	 * Only the csrf_token cookie is sent, with no session id, unlike the login requests.
	 */
	protected Header[] buildHeader() {
		Header [] headers = {new BasicHeader("Cookie", "csrf_token=aaa")};
		
		return headers;
	}

	@Override
	public ResponseResult reponse(String json) {
		ResponseResult rr = new ResponseResult();
		rr.isOK = false;

		try {
			JSONTokener jsonParse = new JSONTokener(json);
			final JSONObject response = (JSONObject) jsonParse.nextValue();
			// Only state is checked. Any data in a successful reply is ignored, and a plain
			// ResponseResult is returned.
			if (response.getString("state").equals("success"))
				rr.isOK = true;
			else {
				rr.errMsg = response.getJSONArray("message").getString(0);
			}
		} catch (JSONException e) {
			rr.isOK = false;
			rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		
		return rr;
	}

}
