/*
 * Checks the site for the startup advertisement image and sends the MD5 of the locally cached
 * copy, so the reply can say whether a new image is needed. The constructor hashes the file first,
 * then builds the form body and a cookie header into a ClientPostRequestTask. run executes that
 * task on this thread. reponse fills a StartupAdResult with the image URL, an update flag and an
 * on/off flag.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StartupAdThread extends Thread implements ResponseResultListener {

	/**
	 * url is the image address from the reply. isUpdate is true when the server's hash differs
	 * from the local one. isOpen follows the status field.
	 */
	public static class StartupAdResult extends ResponseResult {
		public String url;
		public boolean isUpdate;
		public boolean isOpen;
	}
	
	private ClientPostRequestTask mtask = null;
	private String mfile;
	private String mmd5;
	
	public StartupAdThread(Handler handler, String file) {
		String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() + ServerInterfaceUtils.STARTUP_AD_URL;

		// Must run before buildUrlEncodedParams, because that method sends mmd5.
		initMD5(file);
		mtask = new ClientPostRequestTask(handler, url, this);
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
		mtask.buildHeader(buildHeader());
	}
	
	private void initMD5(String file) {
		mfile = file;
		File f = new File(mfile);
		// A missing file and a null digest both leave mmd5 empty, so imgmd5 always has a non-null
		// value to send.
		if (f.exists()) {
			mmd5 = Utils.getFileMD5(f);
			if (mmd5 == null)
				mmd5 = "";
		} else {
			mmd5 = "";
		}
	}
	
	private Header[] buildHeader() {
		Header [] headers = {new BasicHeader("Cookie", "csrf_token=aaa")};
		
		return headers;
	}
	
	private List<NameValuePair> buildUrlEncodedParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		params.add(new BasicNameValuePair("imgmd5", mmd5));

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
		StartupAdResult sar = new StartupAdResult();
		sar.isOK = false;

		try {
			JSONTokener jsonParse = new JSONTokener(json);
			final JSONObject result = (JSONObject) jsonParse.nextValue();
			if (result.getString("state").equals("success")) {
				final JSONObject data = result.getJSONObject("data");
				sar.url = data.getString("img");
				
				String md5 = data.getString("imgmd5");
				// The comparison is exact string equality, so a hash that differs only in letter
				// case counts as a change. With no cached file, mmd5 is empty, so any non-empty
				// server hash sets isUpdate to true.
				if (md5.equals(mmd5))
					sar.isUpdate = false;
				else
					sar.isUpdate = true;
				
				// Any status other than "1", such as "0", turns the ad off. getString also reads a
				// numeric 1 as "1".
				if (data.getString("status").equals("1"))
					sar.isOpen = true;
				else
					sar.isOpen = false;
	
				sar.isOK = true;
			}
			else {
				// On failure, errMsg is the first entry of the message array. The catch
				// substitutes the generic text if that array is missing.
				sar.errMsg = result.getJSONArray("message").getString(0);
				sar.isOK = false;
			}
		} catch (JSONException e) {
			sar.isOK = false;
			sar.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		
		return sar;
	}

}
