/*
 * Shows one picture whose URL comes from the launching Intent. A drawable already cached by
 * CacheService is set at once. Otherwise a waiting dialog is shown and loadImageCallBack fills in
 * the image. Tapping the close text or the image finishes the activity.
 */
package com.alrotro.common_ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.R;
import com.alrotro.common_utils.CacheService;

public class PictureViewActivity extends Activity implements CacheService.CacheServiceCallBack {
	public static String PARAM_PICTURE_URL = "pictureurl";

	private String mpictureUrl;
	
	private WaittingDialog mdialog;
	// UI
	private ImageView mpictureIV;
	private static int defaultWidth = 1080;
	private static int defaultHeight = 720;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_view_page);
		Intent intent = getIntent();
		mpictureUrl = intent.getStringExtra(PARAM_PICTURE_URL);
		TextView closeTV = (TextView) findViewById(R.id.close_textView);
		closeTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mpictureIV = (ImageView) findViewById(R.id.picture_imageView);
		// A missing or non-http(s) URL leaves the image view empty and creates no dialog.
		if (URLUtil.isHttpUrl(mpictureUrl) || URLUtil.isHttpsUrl(mpictureUrl)) {
			Drawable dr = CacheService.getInstance().getImage(mpictureUrl, defaultWidth, defaultHeight,
					PictureViewActivity.this);
			if (dr != null) {
				mpictureIV.setImageDrawable(dr);
			} else {
				// set dialog
				mdialog = new WaittingDialog(this);
				mdialog.show();
			}
		}
		mpictureIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void loadImageCallBack(String url, Drawable drawable) {
		// A null drawable leaves the view unchanged, but the dialog is still dismissed.
		if (drawable != null) {
			mpictureIV.setImageDrawable(drawable);
		}
		mdialog.dismiss();
	}
}
