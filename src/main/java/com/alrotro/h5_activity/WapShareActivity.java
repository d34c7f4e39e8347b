/*
 * An H5 page activity that replaces the action bar with a custom menu of back, share, home and
 * title controls. Sharing needs a security key from the global configuration: without one the
 * login screen opens, otherwise a ShareDialog is shown with the page URL held by the base
 * activity. The dialog is kept in mdlg so results returned under ShareDialog.PAGE_SELECT_RESULT
 * can be passed back to it. The title comes from the launching Intent's page_title extra and is
 * written to the bar in onPrepareOptionsMenu.
 */
package com.alrotro.h5_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.MainActivity;
import com.alrotro.R;
import com.alrotro.background_service.JavaInterface;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.user_login.LoginActivity;

//-------------------------------------------------------------------------------------------------------------------------
// implementation of class WapShareActivity
//-------------------------------------------------------------------------------------------------------------------------
public class WapShareActivity extends CommonH5Activity
{
	/**
	 * The dialog most recently opened by the share button; it is null until the first share and
	 * replaced on each tap.
	 */
	private ShareDialog mdlg;
	private TextView 	mtitleTV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		ActionBar bar = getSupportActionBar();
		
		bar.setHomeButtonEnabled(false);
		
		bar.setDisplayShowCustomEnabled(true);
		
		final View customMenu = LayoutInflater.from(this).inflate(R.layout.wap_share_page_menu, null);
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		
		bar.setCustomView(customMenu, lp);
		
		ImageView mbackIV = (ImageView)(customMenu.findViewById(R.id.back_imageView));
		
		mbackIV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Back reports RESULT_CANCELED with no data to the caller before closing.
				setResult(RESULT_CANCELED, null);
				
				finish();
			}
		});
		
		ImageView premIV = (ImageView)(customMenu.findViewById(R.id.share_imageView));
		
		premIV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A null key counts as not logged in; login is started without a result request,
				// so the user must tap share again after signing in.
				String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
				
				if (securityKey == null)
				{
					Intent login_intent = new Intent(WapShareActivity.this, LoginActivity.class);
					
					startActivity(login_intent);					
				}
				else
				{
					mdlg = new ShareDialog(WapShareActivity.this, murl, "");
					
					mdlg.show();				
				}
			}
		});
		
		ImageView fhome = (ImageView)(customMenu.findViewById(R.id.back_main_ImageView));
		
		fhome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
			    // Finishing after starting MainActivity removes this page from the back stack.
			    Intent intent = new Intent(WapShareActivity.this, MainActivity.class);
			    
			    startActivity(intent);
			    
			    finish();
			}
		});
		
		String title = this.getIntent().getStringExtra("page_title");
		
		mtitleTV = (TextView)(customMenu.findViewById(R.id.title_textView));
		
		// Without the extra, mtitle keeps whatever value the base class gave it.
		if (title != null)
		{
			mtitle = title;
		}
		
		return superOnCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// mtitleTV is assigned in onCreateOptionsMenu, which must run first or this throws a
		// NullPointerException.
		mtitleTV.setText(mtitle);
		
		return superOnPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		switch (requestCode)
		{
		case ShareDialog.PAGE_SELECT_RESULT:
			
			// A result can arrive when this instance never opened a dialog; it is then dropped.
			if (mdlg != null)
			{
				mdlg.setResult(resultCode, data);
			}
			
			break;			
		}
	}
	
	//----------------------------------------------------------------------------------------------------------
	// create java interface
	//----------------------------------------------------------------------------------------------------------
	@Override
	protected JavaInterface loadJavaInterface()
	{
		return new MyJavaInterface(this);
	}
	
	//----------------------------------------------------------------------------------------------------------
	// implementation of class MyJavaInterface
	//----------------------------------------------------------------------------------------------------------
	private class MyJavaInterface extends JavaInterface
	{
		
		/**
		 * Adds no members, so it behaves exactly as a JavaInterface bound to this activity.
		 */
		public MyJavaInterface(Activity activity) 
		{
			super(activity); 
		}
	}
}
