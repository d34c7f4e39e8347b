/*
 * Fetches the forum list from the site and returns it as PageInfo entries, with the default forum
 * placed first. The constructor fixes the URL and the _json flag, run hands the request to
 * ClientPostRequestTask, and reponse builds a PageInfoResult from the JSON reply.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;
import com.alrotro.user_post.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPageInfoThread extends Thread implements ResponseResultListener {
	private ClientPostRequestTask mtask = null;

	/**
	 * pageInfoList starts as an empty list, so a failed result still carries a non-null, empty
	 * list.
	 */
	public static class PageInfoResult extends ResponseResult {
		public ArrayList<PageInfo> pageInfoList = null;

		public PageInfoResult() {
			pageInfoList = new ArrayList<PageInfo>();
		}
	}

	public GetPageInfoThread(Handler handler) {
		String url = GlobalConfigure.getInstance().getConfigureService()
				.getWebsiteURL() + "/index.php?m=native&c=forumlist";
		mtask = new ClientPostRequestTask(handler, url, this);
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
		PageInfoResult pir = new PageInfoResult();
		pir.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			JSONObject result = (JSONObject) jsonParse.nextValue();
			if (result.getString("state").equals("success")) {
				JSONObject data = result.getJSONObject("data");
				String fid_default = data.getString("fid_default");
				// The placeholder reserves index 0 for the forum whose fid equals fid_default; its
				// fields are filled when the loop reaches that forum.
				PageInfo page_default = new PageInfo();
				pir.pageInfoList.add(page_default);

				JSONArray forumList = data.getJSONArray("forum_list");
				int len = forumList.length();
				// An empty forum_list removes the placeholder, giving an empty list with isOK
				// true.
				if (len == 0) {
					pir.pageInfoList.clear();
				}
				// Example: fid_default 2 and forums with fid 1, 2, 3 give the list order 2, 1, 3.
				// Counts are parsed from strings, so todayposts "5" becomes 5.
				for (int i = 0; i < len; i++) {
					JSONObject page = forumList.getJSONObject(i);
					if (page.getString("fid").equals(fid_default)) {
						page_default.pageID = page.getString("fid");
						page_default.pageName = page.getString("name");
						page_default.pageTodayPost = Long.parseLong(page
								.getString("todayposts"));
						page_default.pageTotalPost = Long.parseLong(page
								.getString("threads"));
					} else {
						PageInfo pi = new PageInfo();
						pi.pageID = page.getString("fid");
						pi.pageName = page.getString("name");
						pi.pageTodayPost = Long.parseLong(page
								.getString("todayposts"));
						pi.pageTotalPost = Long.parseLong(page
								.getString("threads"));
						pir.pageInfoList.add(pi);
					}
				}
				pir.isOK = true;
			} else {
				// Failure reports message[0]; an empty or missing array ends in the response_error
				// text instead.
				pir.errMsg = result.getJSONArray("message").getString(0);
				pir.isOK = false;
			}
		} catch (JSONException e) {
			pir.isOK = false;
			pir.errMsg = GlobalConfigure.getInstance().getString(
					R.string.response_error);
		}
		return pir;
	}
}
