package com.alrotro.net_utils;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A POST to the forum site: a form, a multipart upload of one file with its fields, or an empty
 * body. Runs and reports like ClientGetRequestTask.
 */
public class ClientPostRequestTask extends ClientGetRequestTask {
	private String mfilePath = null;
	private HashMap<String, String> mfields = null;
	
	public ClientPostRequestTask(Handler handler, String url, ResponseResultListener listener) {
		super(handler, url, listener);
		mutil.setBody(URLEncodedUtils.CONTENT_TYPE, new byte[0]);
	}
	
	public void buildHeader(Header[] headers) {
		mutil.setHeaders(headers);
	}
	
	public void buildUrlEncodedParams(List<NameValuePair> params) {
		mutil.setBody(URLEncodedUtils.CONTENT_TYPE + "; charset=UTF-8",
				URLEncodedUtils.format(params, "UTF-8").getBytes(Consts.UTF_8));
	}
	
	/**
	 * The file is read when the request runs.
	 */
	public void buildMultiParams(String filePath, HashMap<String, String> fields) {
		mfilePath = filePath;
		mfields = fields;
	}
	
	@Override
	public void run() {
		if (mfilePath != null) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addBinaryBody("file", new File(mfilePath));
			ContentType text = ContentType.create("text/plain", Consts.UTF_8);
			for (Map.Entry<String, String> e : mfields.entrySet()) {
				builder.addTextBody(e.getKey(), e.getValue() == null ? "" : e.getValue(), text);
			}
			HttpEntity entity = builder.build();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				entity.writeTo(out);
			} catch (IOException e) {
				exception(e.getMessage());
				return;
			}
			mutil.setBody(entity.getContentType().getValue(), out.toByteArray());
		}
		super.run();
	}
	
	/**
	 * Reports a failure found before sending, as a result that is not OK.
	 */
	public void exception(String errMsg) {
		ResponseResult rr = new ResponseResult();
		rr.isOK = false;
		rr.errMsg = errMsg;
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = rr;
		send(msg);
	}
}
