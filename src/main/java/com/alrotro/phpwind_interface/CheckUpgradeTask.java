/*
 * Asks the phpwind service whether a newer Android build exists and records any offer in the
 * update file. The constructor picks the version to report. run sends siteid, platform and that
 * version, and both posts and returns the resulting Message. reponse parses the reply as the
 * util's listener. Because the constructor prefers the version stored in the update file, once an
 * offer of version X is recorded, the next check reports X as currentVersion.
 */
package com.alrotro.phpwind_interface;

import android.os.Handler;
import android.os.Message;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.UpdateFileUtils;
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

public class CheckUpgradeTask implements ResponseResultListener {
	private Handler mhandler;
	private String mversion;
	private ClientGetRequestUtil mutil = null;

	public CheckUpgradeTask(Handler handler) {
		mhandler = handler;
		// build url
		String server = GlobalConfigure.getInstance().getPhpwindUrl();
		server = server + OfficialInterfaceUtils.CHECK_UPGRADE;
		mutil = new ClientGetRequestUtil(server, this);

		// read upgrade file; a version recorded there replaces the current one
		mversion = GlobalConfigure.getInstance().getVesion();
		UpdateFileUtils.UpdateInfo ui = UpdateFileUtils.readUpdateFile();
		if (ui != null) {
			mversion = ui.version;
		}
	}

	public Message run() {
		// build parameters
		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		String id = GlobalConfigure.getInstance().getWebSiteID();
		urlParams.add(new BasicNameValuePair("siteid", id));
		urlParams.add(new BasicNameValuePair("platform", "Android"));
		urlParams.add(new BasicNameValuePair("currentVersion", mversion));
		mutil.buildUrlParams(urlParams);
		// send request
		Message msg = mutil.done();
		if (mhandler != null) {
			mhandler.sendMessage(msg);
		}
		return msg;
	}

	@Override
	public ResponseResult reponse(String json) {
		ResponseResult rr = new ResponseResult();
		rr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			JSONObject response = (JSONObject) jsonParse.nextValue();
			if (response.getInt("status") == 200) {
				// All five fields are read before hasNewVersion is tested, so a missing one raises
				// JSONException and a response_error result even when no update is offered.
				JSONObject data = response.getJSONObject("statusInfo");
				int force = data.getInt("forceUpgrade");
				int hasNew = data.getInt("hasNewVersion");
				String newVersion = data.getString("version");
				String pkgUrl = data.getString("pkgurl");
				String info = data.getString("versionInfo");
				
				// Only hasNewVersion equal to 1 writes the file, and every newly written offer
				// starts with isIgnore false. isOK becomes true whether or not an update was
				// found.
				if (hasNew == 1) {
					UpdateFileUtils.UpdateInfo ui = new UpdateFileUtils.UpdateInfo();
					ui.force = force;
					ui.pkgUrl = pkgUrl;
					ui.version = newVersion;
					ui.info = info;
					ui.isIgnore = false;
					UpdateFileUtils.writeUpdateFile(ui);
				}
				rr.isOK = true;
			} else {
				rr.errMsg = GlobalConfigure.getInstance().getResources().getString(R.string.check_update_error);
			}
		} catch (JSONException e) {
			rr.isOK = false;
			rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return rr;
	}

}
