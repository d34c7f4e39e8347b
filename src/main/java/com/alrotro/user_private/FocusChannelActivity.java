/*
 * Shows the user_private layout under a custom action bar inflated from common_menu and titled
 * with the focus channel string. The default home icon and up arrow are turned off so that only
 * the custom view appears. Its back image simply finishes the activity.
 */
package com.alrotro.user_private;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.R;

public class FocusChannelActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_private);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		View customBar=LayoutInflater.from(this).inflate(R.layout.common_menu, null);
		
		TextView title=(TextView)customBar.findViewById(R.id.title_textView);
		title.setText(R.string.focus_channel);
		ImageView homeImageImageView=(ImageView)customBar.findViewById(R.id.back_imageView);
		homeImageImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		ActionBar.LayoutParams layoutParams=new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customBar, layoutParams);
		// Custom view display is switched on after setCustomView, so the inflated bar fills the
		// full width and height in place of the standard title.
		actionBar.setDisplayShowCustomEnabled(true);
		
		return super.onCreateOptionsMenu(menu);
	}
}
