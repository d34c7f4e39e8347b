/*
 * Full-screen swipeable gallery. The launching Intent supplies an array of picture URLs and a
 * start index, and onCreate builds one ImageView per URL for the inner ViewPager adapter. When a
 * page is instantiated, an http(s) image is taken from CacheService if it is already cached.
 * Otherwise the URL and page index go into mloadPictureMap, and a waiting dialog stays up until
 * CacheService delivers the image through loadImageCallBack. Tapping any picture or pressing back
 * closes the activity.
 */
package com.alrotro.common_ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.alrotro.R;
import com.alrotro.common_utils.CacheService;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiPictureViewActivity extends Activity implements CacheService.CacheServiceCallBack {
	public static final String PARAM_PICTURE = "picture_url_list";
	public static final String PARAM_POS = "show_position";
	public static final String PARAM_THUMBS = "thumb_path_list";
	
	// state
	private ArrayList<String> mpictureUrlList;
	
	private ArrayList<String> mthumbsList;

	private ArrayList<ImageView> mpictureList;

	/**
	 * Pending loads, mapping URL to the page index that requested it. Entries are removed once the
	 * callback arrives, so a repeated callback for the same URL does nothing.
	 */
	private HashMap<String, Integer> mloadPictureMap;
	
	private WaittingDialog mdialog;
	
	// UI
	private ViewPager mvp;
	/**
	 * Requested size passed to CacheService with every image request.
	 */
	private static int defaultWidth = 1080;
	private static int defaultHeight = 720;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_picture_view_page);
		mloadPictureMap = new HashMap<String, Integer>();
		// read parameters
		mpictureUrlList = new ArrayList<String>();
		Intent intent = getIntent();
		String[] parray = intent.getStringArrayExtra(PARAM_PICTURE);
		if (parray != null) {
			for (int i = 0; i < parray.length; ++i) {
				mpictureUrlList.add(parray[i]);
			}
		}
		
		// Views are kept index-aligned with mpictureUrlList, and the adapter relies on this: page
		// i always shows mpictureList.get(i).
		mpictureList = new ArrayList<ImageView>(mpictureUrlList.size());
		ImageViewListener ivlistener = new ImageViewListener();
		for (int i = 0; i < mpictureUrlList.size(); ++i) {
			ImageView iv = new ImageView(this);
			iv.setOnClickListener(ivlistener);
			mpictureList.add(iv);
		}
		
		mthumbsList = new ArrayList<String>();
		String[] tarray = intent.getStringArrayExtra(PARAM_THUMBS);
		if (tarray != null) {
			for (int i = 0; i < tarray.length; ++i) {
				mthumbsList.add(tarray[i]);
			}
		}
		int pos = intent.getIntExtra(PARAM_POS, 0);
		// UI
		mvp = (ViewPager) findViewById(R.id.picture_viewPager);
		mvp.setAdapter(new ViewPagerAdapter());

		CirclePageIndicator vpindicator = (CirclePageIndicator) findViewById(R.id.titles);
		vpindicator.setViewPager(mvp);
		vpindicator.setOnPageChangeListener(new ViewPagerListener());
		mdialog = new WaittingDialog(this);
		// Called after the adapter is attached so the index refers to existing pages; the
		// getIntExtra default of 0 opens the first picture.
		mvp.setCurrentItem(pos);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	private class ImageViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();			
		}
	}
	
	@Override
	public void loadImageCallBack(String url, Drawable drawable) {
		// show page
		Integer index = mloadPictureMap.get(url);
		if (index != null) {
			for (int i = 0; i < mpictureList.size(); ++i) {
				// Besides the requesting page, any other page with the same URL that is currently
				// attached (has a parent) is updated too. With URLs [a, b, a], index 0 pending and
				// page 2 attached, pages 0 and 2 both receive the drawable.
				if (i == index || (url.equals(mpictureUrlList.get(i)) && mpictureList.get(i).getParent() != null)) {
					mpictureList.get(i).setImageDrawable(drawable);
				}
			}
			mloadPictureMap.remove(url);
			// The dialog closes as soon as any pending image arrives, even if other URLs are still
			// in the map.
			if (mdialog.isShowing()) mdialog.dismiss();
		}
	}
	
	// view pager
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mpictureUrlList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// add content to container
			String url = mpictureUrlList.get(position);
			if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
				Drawable dr = CacheService.getInstance().getImage(url, defaultWidth, defaultHeight,
						MultiPictureViewActivity.this);
				if (dr != null) {
					mpictureList.get(position).setImageDrawable(dr);
				} else {
					// show a blank image until the picture is loaded
					mloadPictureMap.put(url, position);
					mpictureList.get(position).setImageResource(android.R.color.transparent);
					if (!mdialog.isShowing()) {
						mdialog.show();
					}
				}
			} else {
				// Entries that are not http(s), including local paths, stay blank and nothing is
				// loaded for them.
				mpictureList.get(position).setImageResource(android.R.color.transparent);
			}
			container.addView(mpictureList.get(position));
			return mpictureList.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// remove content from container
			container.removeView(mpictureList.get(position));
			// Clearing the drawable on removal means a re-created page requests its image from
			// CacheService again.
			mpictureList.get(position).setImageResource(android.R.color.transparent);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public class ViewPagerListener implements ViewPager.OnPageChangeListener {

	    // 监听页面滚动完毕
	    @Override
	    public void onPageScrollStateChanged(int arg0) {
	    }

	    // 在滚动中
	    @Override
	    public void onPageScrolled(int arg0, float arg1, int arg2) {
	    }

	    // 监听切换选项目卡
	    @Override
	    public void onPageSelected(int position) {
	    }

	}
}
