/*
 * Fetches topic tags from the site, sending num=20, and returns their names in the order the
 * server lists them. The constructor fixes the URL and query parameters, run hands the GET to
 * ClientGetRequestTask, and reponse fills a TopicListResult.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetTopicListThread extends Thread implements
		ResponseResultListener {
	private ClientGetRequestTask mtask = null;

	/**
	 * topicList starts empty, so failed results still carry a non-null list.
	 */
	public static class TopicListResult extends ResponseResult {
		public ArrayList<String> topicList = null;

		public TopicListResult() {
			topicList = new ArrayList<String>();
		}
	}

	public GetTopicListThread(Handler handler) {
		String url = GlobalConfigure.getInstance().getConfigureService()
				.getWebsiteURL() + "/index.php?m=native&c=tag";
		mtask = new ClientGetRequestTask(handler, url, this);
		mtask.buildUrlParams(buildUrlParams());
	}

	private List<NameValuePair> buildUrlParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("num", "20"));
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
		TopicListResult tlr = new TopicListResult();
		tlr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);
			JSONObject result = (JSONObject) jsonParse.nextValue();
			if (result.getString("state").equals("success")) {

				// Each tag_info element must be an object with tag_name. Any element lacking it
				// aborts the whole parse with a response_error result rather than skipping that
				// tag.
				JSONArray tagList = result.getJSONObject("data")
						.getJSONArray("tag_info");
				int len = tagList.length();
				// An empty tag_info is still a success, returning isOK true with an empty list.
				if (len == 0) {
					tlr.topicList.clear();
				} else {
					for (int i = 0; i < len; i++) {
						String topic = tagList.getJSONObject(i).getString(
								"tag_name");
						tlr.topicList.add(topic);
					}
				}
				tlr.isOK = true;
			} else {
				// Failure uses message[0] as errMsg; an empty or missing array falls through to
				// response_error.
				tlr.errMsg = result.getJSONArray("message").getString(0);
				tlr.isOK = false;
			}
		} catch (JSONException e) {
			tlr.isOK = false;
			tlr.errMsg = GlobalConfigure.getInstance().getString(
					R.string.response_error);
		}

		return tlr;
	}
}
