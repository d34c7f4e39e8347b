/*
 * Application class that sets up process-wide state at start-up. It records itself as the static
 * instance and reads app_build_configure.xml for the website, phpwind URL, version and home page.
 * It then builds the configure, storage, thread and image-cache services and launches the IM
 * engine. Other classes reach these through getInstance, which returns null until onCreate has
 * run.
 */
package com.alrotro.common_utils;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.alrotro.R;
import com.alrotro.background_service.BackThreadManager;
import com.alrotro.background_service.CrashHandler;
import com.alibaba.wukong.im.IMEngine;
import com.ut.mini.UTAnalytics;
import com.ut.mini.core.sign.UTBaseRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class GlobalConfigure extends Application implements IUTCrashCaughtListner {
	private static GlobalConfigure sinstance = null; // 全局进程环境.
	
	private BackThreadManager mbtManager = null;
	
	private CacheService mcache = null;
	
	private StorageService mss = null;

	private ConfigureService mcs = null;
	
	private String mwebsite = null;
	
	private String mwebsiteID = null;
	
	private String mphpwindUrl = null;
	
	private String mversion = null;
	
	private int mfirstPage = 1;

	public static GlobalConfigure getInstance() {
		return sinstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first because CacheService and ConfigureService, built below, call getInstance.
		sinstance = this;

		XmlResourceParser xrp = null;
		try {
			xrp = getApplicationContext().getResources().getXml(R.xml.app_build_configure);
			int et = xrp.getEventType();
			while (et != XmlResourceParser.END_DOCUMENT) {
				switch (et) {
				case XmlResourceParser.START_DOCUMENT:
					break;
				case XmlResourceParser.START_TAG: {

					String s = xrp.getName();
					if (s.equals("website")) {
						// Attributes are matched by position: url must come first and id second.
						s = xrp.getAttributeName(0);
						if (s != null && s.equals("url")) {
							mwebsite = xrp.getAttributeValue(0);
						}
						
						s = xrp.getAttributeName(1);
						if (s != null && s.equals("id")) {
							mwebsiteID = xrp.getAttributeValue(1);
						}
						
					} else if ( s.equals("phpwind") ) {
						s = xrp.getAttributeName(0);
						if ( s != null && s.equals("url") ) {
							mphpwindUrl = xrp.getAttributeValue(0);
						}
					} else if (s.equals("version")) {
						// nextText returns the element's body text and moves the parser to its end
						// tag.
						mversion = xrp.nextText();
					} else if ( s.equals("client") ) {
						s = xrp.getAttributeName(1);
						if ( s != null && s.equals("home") ) {
							// A non-numeric value throws NumberFormatException, caught below,
							// which stops the parse and keeps mfirstPage at its previous value, 1
							// by default.
							mfirstPage = Integer.parseInt( xrp.getAttributeValue(1) ) ;
						}
					}
					

					break;
				}
				case XmlResourceParser.END_TAG:
					break;
				case XmlResourceParser.END_DOCUMENT:
					break;
				}
				et = xrp.next();
			}
		} catch (XmlPullParserException e) {
			// Application 自己执行, 不用display.
		} catch (IOException e) {
		} catch (Exception e) {
		
		}

		// Any exception above ends the loop early; fields not yet reached keep their defaults,
		// null or 1 for the home page.
		if (xrp != null) {
			xrp.close();
		}

		// Order matters: ConfigureService falls back to getWebSite, so the XML must be parsed
		// before it is built.
		mcs = new ConfigureService(this);
		mss = new StorageService(this);
		mbtManager = new BackThreadManager(this);
		mcache = CacheService.getInstance();

        initIM();
		
	}
	
	@Override
	public Map<String, String> onCrashCaught(Thread thread, Throwable ex) {
		// Extra fields attached to a caught crash report.
		Map<String, String> IMap = new HashMap<String, String>();
		IMap.put("memory_size", "512k");
		return IMap;
	}
	
	/**
	 * Releases storage and the background thread manager; the image cache and the IM engine are
	 * left alone.
	 */
	public void close() {
		mss.close();
		mbtManager.close();
	}
	
	public String getWebSite() {
		return mwebsite;
	}
	
	public String getWebSiteID() {
		return mwebsiteID;
	}
	
	public int getFirstPage() {
		return mfirstPage;
	}
	
	public String getPhpwindUrl() {
		return mphpwindUrl;
	}
	
	public ConfigureService getConfigureService() {
		return mcs;
	}
	
	public StorageService getStorageService() {
		return mss;
	}
	
	public BackThreadManager getBackThreadManager() {
		return mbtManager;
	}
	
	public String getVesion() {
		return mversion;
	}

	private void initIM() {
		IMEngine.setUserAvailable(true);
		IMEngine.launch(this);
	}
	
	/**
	 * Configures UTAnalytics with an empty channel and empty credentials, and registers this
	 * object as its crash listener, which is how onCrashCaught gets called.
	 */
	private void initUT() {
		UTAnalytics.getInstance().setChannel(""); // 设置渠道号
		UTAnalytics.getInstance().setContext(this); // 这里是Application Context
		UTAnalytics.getInstance().setAppApplicationInstance(this);
		UTAnalytics.getInstance().setRequestAuthentication(new UTBaseRequestAuthentication("", ""));
		UTAnalytics.getInstance().setCrashCaughtListener(this);
	}
	
	/**
	 * Hands this Application to CrashHandler's init.
	 */
	private void initCrashLog() {
		CrashHandler chandler = CrashHandler.getInstance(); 
		chandler.init(this);
	}
}
