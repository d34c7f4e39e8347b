/*
 * A LinearLayout that lists every activity able to receive a plain-text ACTION_SEND, and launches
 * the chosen one with the title and URL given to setShareInfo when the user taps it. Each
 * constructor fills mappList through loadAppList before initUI binds ShareAdapter to the ListView,
 * so the adapter always has a list to read. Each ShareAppInfo holds a ready Intent aimed at one
 * component. The click handler adds extras to that same Intent, and for entries of share type 1 it
 * also attaches a picture copied from assets into the public Pictures folder.
 */
package com.alrotro.h5_activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

//-------------------------------------------------------------------------------------------------------------------------
// implementation of class SharePopupWindow
//-------------------------------------------------------------------------------------------------------------------------
public class SharePopupWindow extends LinearLayout
{
	/**
	 * The constructor's context cast to Activity and used to start the share target, so building
	 * this view from a non-Activity context throws ClassCastException.
	 */
	private Activity 			mactivity;
	private ShareAdapter 		mshareAdapter;
	/**
	 * Kept in the order the package manager returns; adapter positions index straight into it, so
	 * any change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<ShareAppInfo>	mappList;
	private ListView			mshareLV;
	/**
	 * Both stay null until setShareInfo is called, so a tap before that sends null title and text
	 * extras.
	 */
	private String 		  		mtitle;
	private String 		  		murl;
	
	public SharePopupWindow(Context context)
	{
		super(context);
		
		mactivity = (Activity)context;
		
		loadAppList();
		
		initUI();
	}

	public SharePopupWindow(Context context, AttributeSet attrs) 
	{
		super(context, attrs);  
		
		mactivity = (Activity)context;
		
		loadAppList();
		
		initUI();
	}

	public SharePopupWindow(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);  
		
		mactivity = (Activity)context;
		
		loadAppList();
		
		initUI();
	}
	
	/**
	 * The values are read when a row is tapped, not here, so a later call changes what the next
	 * tap sends.
	 */
	public void setShareInfo(String title, String url)
	{
		mtitle = title;
		murl   = url;
	}
	
	/**
	 * Only tells the adapter to redraw rows from mappList; the package manager is not queried
	 * again, so apps installed after construction do not appear.
	 */
	public void show()
	{
		mshareAdapter.notifyDataSetChanged();
	}
	
	private void initUI()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating with this as root attaches the layout's children to this view, so findViewById
		// on v finds the ListView inside it.
		View v = inflater.inflate(R.layout.share_list_popup_window, this);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		mshareLV = (ListView)v.findViewById(R.id.share_listView);

		mshareAdapter = new ShareAdapter();
		
		mshareLV.setAdapter(mshareAdapter);
		
		mshareLV.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				ShareAppInfo sai = mappList.get(position);
				
				// Extras are put on the Intent stored in the entry, so they stay on it and are
				// overwritten by each later tap on the same row.
				sai.appIntent.putExtra(Intent.EXTRA_TITLE, mtitle);
				
				sai.appIntent.putExtra(Intent.EXTRA_TEXT, murl);

				// Type 1 entries share an image, so the file must exist before launch; if it
				// cannot be made, a failure toast is shown and no activity starts.
				if (sai.shareType == 1)
				{
					File file = getLinkFile();
					
					if (file != null)
					{
						Uri uri = Uri.fromFile(file);
						
						sai.appIntent.putExtra("Kdescription", murl);
						
						sai.appIntent.putExtra(Intent.EXTRA_STREAM, uri);					
					}
					else
					{
						Toast.makeText(getContext(), R.string.share_fail, Toast.LENGTH_SHORT).show();
						
						return;
					}
				}
				
				mactivity.startActivity(sai.appIntent);
	        }  
	    });				
	}
	
	/**
	 * Builds the path Pictures/<package name from GlobalConfigure>/img_share_link.png and creates
	 * the folder if needed. The asset is copied only when the file is absent, so an existing file
	 * is reused as it is. Returns null when the folder cannot be made or the copy fails.
	 */
	private File getLinkFile()
	{
		String pn = GlobalConfigure.getInstance().getPackageName();
		
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pn);
		
		File file 			 = null;
		
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs())
		{
	        // Create a media file name
	        file = new File(mediaStorageDir.getAbsolutePath(), "img_share_link.png");
	                   	
        	if (!file.exists())
        	{
        		if (!copyFile())
        		{
        			file = null;
        		}
        	}
		} 
					
		return file;
	}
	
	/**
	 * Streams the asset into Pictures/<context package name>/img_share_link.png in 256-byte
	 * chunks. Returns true only when the copy loop ends without an exception, and false on any
	 * failure, such as a missing asset or unwritable storage. Both streams are closed in finally
	 * however the try ends.
	 */
	private boolean copyFile()
	{
		InputStream   in     = null;
		FileOutputStream out = null;
		boolean result       = false;
		
		try 
		{
			in = getContext().getAssets().open("out-resource/img_share_link.png");
			
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getContext().getPackageName() + "/img_share_link.png");
			
			out = new FileOutputStream(file);
			
			byte buf[]  = new byte[256];
			int  nLoad  = 0;
			
			// read blocks until at least one byte arrives or returns -1 at end of stream, so the
			// loop ends after the last chunk.
			while ((nLoad = in.read(buf)) > 0)
			{
				out.write(buf, 0, nLoad);
			}
			
			result = true;
		}
		catch (IOException e)
		{
			
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					
				}
			}
			
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					
				}
			}
		}
		
		return result;
	}
	
	private void addWPShare()
	{
		Intent wpintent = new Intent(Intent.ACTION_SEND);
		
		wpintent.setType("image/*");
		
		PackageManager pm = getContext().getPackageManager();
		
		List<ResolveInfo> infos = pm.queryIntentActivities(wpintent, 0);
		
		if (infos != null)
		{
			for (ResolveInfo info : infos)
			{				
				if (((String) info.loadLabel(pm)).contains("朋友圈"))
				{
					ShareAppInfo sai = new ShareAppInfo();
					
					sai.appLabel   = (String) info.loadLabel(pm);
					
					sai.appIcon    = info.loadIcon(pm);
					
					sai.appPkgName = info.activityInfo.packageName;
					
					sai.shareType  = 1;
					
					Intent bintent = new Intent(Intent.ACTION_SEND);
					
					bintent.setComponent(new ComponentName(sai.appPkgName, info.activityInfo.name));
					
					bintent.setType("image/*");
					
					sai.appIntent = bintent;
					
					mappList.add(sai);
				}
			}
		}
	}
	
	/**
	 * Adds one entry for each activity that resolves a text/plain ACTION_SEND. Each entry gets an
	 * explicit ComponentName, so a tap goes straight to that activity without a chooser. Every
	 * entry built here has share type 0, which means text only.
	 */
	private void loadAppList()
	{
		mappList = new ArrayList<ShareAppInfo>(10);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.setType("text/plain");
		
		PackageManager pm = getContext().getPackageManager();
		
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		
		if (infos != null)
		{
			for (ResolveInfo info : infos)
			{
				ShareAppInfo sai = new ShareAppInfo();
				
				sai.appLabel   = (String) info.loadLabel(pm);
				
				sai.appIcon    = info.loadIcon(pm);
				
				sai.appPkgName = info.activityInfo.packageName;
				
				sai.shareType  = 0;
				
				Intent bintent = new Intent(Intent.ACTION_SEND);
				
				bintent.setComponent(new ComponentName(sai.appPkgName, info.activityInfo.name));
				
				bintent.setType("text/plain");
				
				sai.appIntent = bintent;
				
				mappList.add(sai);
			}
		}
	}
	
	/**
	 * Row view for one share target; it inflates the row layout into itself, so the holder itself
	 * is the row that getView returns.
	 */
	private class ShareAppHolder extends LinearLayout
	{
		public ImageView 	mappIV;
		public TextView  	mappTV;
		
		public ShareAppHolder(Context context)
		{
			super(context);
			
			initUI();
		}
		
		private void initUI()
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View v = inflater.inflate(R.layout.share_list_popup_window_item, this);
			
			this.setBackgroundColor(Color.TRANSPARENT);
			
			mappIV = (ImageView)v.findViewById(R.id.app_imageView);
			
			mappTV = (TextView)v.findViewById(R.id.app_textView);
		}
		
		public void setAppIcon(Drawable icon)
		{
			mappIV.setImageDrawable(icon);
		}
		
		public void setAppLabel(String label)
		{
			mappTV.setText(label);
		}
	}
	
	private class ShareAppInfo
	{
		public Drawable appIcon;
		public String	appLabel;
		public String	appPkgName;
		public int		shareType = 0;
		public Intent	appIntent;
	}
	
	/**
	 * The count is the size of mappList; getView reuses a recycled row when given one and fills in
	 * the icon and label for the position.
	 */
	private class ShareAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return mappList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ShareAppHolder holder;
			
			if (convertView == null)
			{
				holder = new ShareAppHolder(getContext());
			}
			else
			{
				// The recycled view is one of this adapter's own earlier rows, which are all
				// created as ShareAppHolder.
				holder = (ShareAppHolder) convertView;
			}
			
			ShareAppInfo sai = mappList.get(position);
			
			holder.setAppIcon(sai.appIcon);
			
			holder.setAppLabel(sai.appLabel);
						
			return holder;
		}
	}
}
