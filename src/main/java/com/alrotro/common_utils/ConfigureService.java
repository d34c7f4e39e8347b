/*
 * Keeps app settings and login details in the private preference file "configure", with an
 * in-memory copy in front of it. Each login field follows the same pattern: the getter loads the
 * stored value into mlogin on first read and then answers from memory, the setter writes the
 * preference and updates memory only when the commit succeeds, and the clear method removes both.
 * Generic string settings use the same write-through scheme with mconfHash as the cache. The
 * website URL falls back to the build configuration held by GlobalConfigure when nothing is
 * stored, and the key-valid flag lives only in memory.
 */
package com.alrotro.common_utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * 	用Preference存储一些配置属性，例如Framework的配置等.
 *	登陆相关的信息，放在应用内存中.
 */
public class ConfigureService {
		/**
		 * Preference key names for the fixed login, IM and website entries.
		 */
		private class ConfigureItem {
		public static final String LOGINUSER = "loginuser";
		public static final String SECURITYKEY = "securitykey";
		public static final String WEBURL = "websiteurl";
		public static final String LOGINUSERID = "loginuserid";
		public static final String IMORG = "imorg";
		public static final String IMDOMAIN = "imdomain";
		public static final String IMAPPKEY = "imappkey";
		public static final String IMSECRETTOKEN = "imsecrettoken";
		public static final String IMOPENID = "imopenid";
	}
		
		/**
		 * Base URL of the bundled H5 pages inside the app's assets folder.
		 */
		public static final String H5PATH = "file:///android_asset/phpwind-native-h5/";
		
		private SharedPreferences mconf = null;
		
		/**
		 * Cache for setConfigure and getConfigure, separate from mlogin; it holds only values that
		 * were written or found non-null.
		 */
		private HashMap<String, String> mconfHash = null;
		
		private LoginInfo mlogin = null;
		
		private String mwebsite = null;
		
		/**
		 * Not saved to preferences, so it starts false for each new instance.
		 */
		private boolean mkeyValid = false;
		
	public ConfigureService(Context context) {
			
		if (context != null) {
			mconf = context.getSharedPreferences("configure", Context.MODE_PRIVATE);
		}

		// A stored URL takes priority over the build one; GlobalConfigure must already hold its
		// parsed configuration at this point.
		mwebsite = mconf.getString(ConfigureItem.WEBURL, null);
		if ( mwebsite == null ) {
			mwebsite = GlobalConfigure.getInstance().getWebSite();
		} 
		
		mconfHash = new HashMap<String, String>();
		
		mlogin = new LoginInfo();
	}
	    
    /**
     * Fills the IM part of mlogin with fixed open ID, app key and domain. It then stores as the
     * secret token the encrypted form of a query string built from org, domain, app key, open ID
     * and open secret. Only memory changes; nothing is written to preferences.
     */
    private void fakeIMLoginInfo() {
    	mlogin.imLoginInfo.imOpenId = "3";
        mlogin.imLoginInfo.imAppKey = "YOUR_IM_APP_KEY";
        mlogin.imLoginInfo.imDomain = "demo";
        String appSecret = "YOUR_IM_APP_SECRET";
    	TrippleDes td = new TrippleDes(appSecret);
		String enString = "org=" + "demo" + "&domain=" + mlogin.imLoginInfo.imDomain + "&appKey=" + mlogin.imLoginInfo.imAppKey + "&openId=" + mlogin.imLoginInfo.imOpenId + "&openSecret=" + "YOUR_OPEN_SECRET";
		        
		 mlogin.imLoginInfo.imSecretToken = td.encrypt(enString);
    }

	public synchronized boolean setWebsiteURL(final String website) {

		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.putString(ConfigureItem.WEBURL, website);
			// The field changes only after commit() reports the write, so a failed write leaves
			// both the file and memory at the old value.
			if (e.commit()) {
				r = true;
				mwebsite = website;
			}
		}

		return r;
	}

	public synchronized String getWebsiteURL() {
		return mwebsite;
	}

	public synchronized boolean clearWebsiteURL() {

		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.WEBURL);
			if (e.commit()) {
				r = true;
				// Clearing reverts to the URL from the build configuration rather than to null.
				mwebsite = GlobalConfigure.getInstance().getWebSite();
			}
		}

		return r;
	}

	// 清楚认证信息
	public synchronized void clearLogin() {
		// Clears the name, the key and the IM open ID, token, app key and domain in both places;
		// the user ID and the isRegisterIM flag are kept as they are.
		if (mconf != null) {
			clearLoginUser();
			
			clearSecurityKey();
			
			clearIMOpenId();
			
			clearIMSecretToken();
			
			clearIMAppKey();
			
			clearIMDomain();
			
			// 不清除IMORG
		}
	}
	
	
	/**
	 * In-memory copy of the login state; null fields and a userID of -1 mean not loaded or not
	 * set.
	 */
	public static class LoginInfo {
		public String userName;
		public String securityKey;
		
		public IMLoginInfo imLoginInfo;
		
		public int userID;
		
		public LoginInfo() {
			userName = null;
			securityKey = null;
			
			imLoginInfo = new IMLoginInfo();
			// isRegisterIM has no preference entry, so it starts false whenever a new LoginInfo is
			// made.
			imLoginInfo.isRegisterIM = false;
			
			userID = -1;
		}
		
		public static class IMLoginInfo {
			public String imOpenId;
			public String imAppKey;
			public String imSecretToken;
			public String imDomain;
			public boolean isRegisterIM;
			public String imOrg;
					
			public IMLoginInfo() {
				imOpenId = null;
				imAppKey = null;
				imSecretToken = null;
				imDomain = null;
				imOrg = null;
			}
		}
		
	}	

	//是否已经注册过IM了
	public synchronized void setIsRegisterIM(boolean isRegisterIM) {
		// Memory only; unlike the other IM fields, this flag is never written to preferences.
		mlogin.imLoginInfo.isRegisterIM = isRegisterIM;
	}	
	
	//是否已经注册过IM了
	public synchronized boolean getIsRegisterIM() {
		return mlogin.imLoginInfo.isRegisterIM;
		
	}
	
	
	public synchronized boolean setIMORG(final String imorg) {
		boolean r = false;

		if (mconf != null) {
			// A null value is turned into a clear, so null is never written as a string.
			if (imorg == null)
				r = clearIMOrg();
			else {
				SharedPreferences.Editor e = mconf.edit();
				e.putString(ConfigureItem.IMORG, imorg);
				if (e.commit()) {
					r = true;
					mlogin.imLoginInfo.imOrg = imorg;
				}
			}
		}

		return r;
	}

	public synchronized String getIMOrg() {
		String r = null;

		// Without a preference file, only the memory copy exists. Otherwise the lookup is lazy:
		// once a non-null value is cached, it is returned without reading preferences again. A
		// stored value of another type makes getString throw ClassCastException, which leaves the
		// result null. The other string getters below work the same way.
		if (mconf == null) {
			r = mlogin.imLoginInfo.imOrg;
		} else {
			try {
				if (mlogin.imLoginInfo.imOrg == null) {
					mlogin.imLoginInfo.imOrg = mconf.getString(
							ConfigureItem.IMORG, null);
				}
				r = mlogin.imLoginInfo.imOrg;
			} catch (ClassCastException e) {

			}
		}

		return r;
	}

	public synchronized boolean clearIMOrg() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.IMORG);
			if (e.commit()) {
				r = true;
				mlogin.imLoginInfo.imOrg = null;
			}
		}

		return r;
	}
	
	public synchronized boolean setIMDomain(final String imdomain) {
		boolean r = false;

		if (mconf != null) {
			if (imdomain == null)
				r = clearIMDomain();
			else {
				SharedPreferences.Editor e = mconf.edit();
				e.putString(ConfigureItem.IMDOMAIN, imdomain);
				if (e.commit()) {
					r = true;
					mlogin.imLoginInfo.imDomain = imdomain;
				}
			}
		}

		return r;
	}

	public synchronized String getIMDomain() {
		String r = null;

		if (mconf == null) {
			r = mlogin.imLoginInfo.imDomain;
		} else {
			try {
				if (mlogin.imLoginInfo.imDomain == null) {
					mlogin.imLoginInfo.imDomain = mconf.getString(
							ConfigureItem.IMDOMAIN, null);
				}
				r = mlogin.imLoginInfo.imDomain;
			} catch (ClassCastException e) {

			}
		}

		return r;
	}


	public synchronized boolean clearIMDomain() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.IMDOMAIN);
			if (e.commit()) {
				r = true;
				mlogin.imLoginInfo.imDomain = null;
			}
		}

		return r;
	}
	
	

	public synchronized boolean setIMAppKey(final String imAppKey) {
		boolean r = false;

		if (mconf != null) {
			if (imAppKey == null)
				r = clearIMAppKey();
			else {
				SharedPreferences.Editor e = mconf.edit();
				e.putString(ConfigureItem.IMAPPKEY, imAppKey);
				if (e.commit()) {
					r = true;
					mlogin.imLoginInfo.imAppKey = imAppKey;
				}
			}
		}

		return r;
	}

	public synchronized String getIMAppKey() {
		String r = null;

		if (mconf == null) {
			r = mlogin.imLoginInfo.imAppKey;
		} else {
			try {
				if (mlogin.imLoginInfo.imAppKey == null) {
					mlogin.imLoginInfo.imAppKey = mconf.getString(
							ConfigureItem.IMAPPKEY, null);
				}
				r = mlogin.imLoginInfo.imAppKey;
			} catch (ClassCastException e) {

			}
		}

		return r;
	}

	public synchronized boolean clearIMAppKey() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.IMAPPKEY);
			if (e.commit()) {
				r = true;
				mlogin.imLoginInfo.imAppKey = null;
			}
		}

		return r;
	}

	
	
	public synchronized boolean setIMSecretToken(final String imSecretToken) {
		boolean r = false;

		if (mconf != null) {
			if (imSecretToken == null)
				r = clearIMSecretToken();
			else {
				SharedPreferences.Editor e = mconf.edit();
				e.putString(ConfigureItem.IMSECRETTOKEN, imSecretToken);
				if (e.commit()) {
					r = true;
					mlogin.imLoginInfo.imSecretToken = imSecretToken;
				}
			}
		}

		return r;
	}

	public synchronized String getIMSecretToken() {
		String r = null;

		if (mconf == null) {
			r = mlogin.imLoginInfo.imSecretToken;
		} else {
			try {
				if (mlogin.imLoginInfo.imSecretToken == null) {
					mlogin.imLoginInfo.imSecretToken = mconf.getString(
							ConfigureItem.IMSECRETTOKEN, null);
				}
				r = mlogin.imLoginInfo.imSecretToken;
			} catch (ClassCastException e) {

			}
		}

		return r;
	}

	public synchronized boolean clearIMSecretToken() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.IMSECRETTOKEN);
			if (e.commit()) {
				r = true;
				mlogin.imLoginInfo.imSecretToken = null;
			}
		}

		return r;
	}

	
	
	public synchronized boolean setIMOpenId(final String imopenId) {
		boolean r = false;

		if (mconf != null) {
			if (imopenId == null)
				r = clearIMOpenId();
			else {
				SharedPreferences.Editor e = mconf.edit();
				e.putString(ConfigureItem.IMOPENID, imopenId);
				if (e.commit()) {
					r = true;
					mlogin.imLoginInfo.imOpenId = imopenId;
				}
			}
		}

		return r;
	}

	public synchronized String getIMOpenId() {
		String r = null;

		if (mconf == null) {
			r = mlogin.imLoginInfo.imOpenId;
		} else {
			try {
				if (mlogin.imLoginInfo.imOpenId == null) {
					mlogin.imLoginInfo.imOpenId = mconf.getString(
							ConfigureItem.IMOPENID, null);
				}
				r = mlogin.imLoginInfo.imOpenId;
			} catch (ClassCastException e) {

			}
		}

		return r;
	}

	public synchronized boolean clearIMOpenId() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.IMOPENID);
			if (e.commit()) {
				r = true;
				mlogin.imLoginInfo.imOpenId = null;
			}
		}

		return r;
	}

	public synchronized String getSecurityKey() {
		String r = null;
		
		if (mconf == null) {
			r = mlogin.securityKey;
		} else {
			try {
				if (mlogin.securityKey == null) {
					mlogin.securityKey = mconf.getString(
							ConfigureItem.SECURITYKEY, null);
				}
				r = mlogin.securityKey;
			} catch (ClassCastException e) {

			}
		}

		return r;
	}

	public synchronized boolean setSecurityKey(final String key) {
		boolean r = false;

		if (mconf != null) {
			if (key == null)
				r = clearSecurityKey();
			else {
				SharedPreferences.Editor e = mconf.edit();
				e.putString(ConfigureItem.SECURITYKEY, key);
				if (e.commit()) {
					r = true;
					mlogin.securityKey = key;
				}
			}
		}

		return r;
	}

	public synchronized boolean clearSecurityKey() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.SECURITYKEY);
			if (e.commit()) {
				r = true;
				mlogin.securityKey = null;
			}
		}

		return r;
	}

	public synchronized String getLoginUser() {
		String r = null;

		if (mconf == null) {
			r = mlogin.userName;
		} else {
			try {
				if (mlogin.userName == null) {
					mlogin.userName = mconf.getString(
							ConfigureItem.LOGINUSER, null);
				}
				r = mlogin.userName;
			} catch (ClassCastException e) {

			}
		}

		return r;
	}

	public synchronized boolean setLoginUser(final String user) {
		boolean r = false;

		// Unlike the other setters, this one refuses a null user and returns false instead of
		// clearing the entry.
		if (mconf != null && user != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.putString(ConfigureItem.LOGINUSER, user);
			if (e.commit()) {
				r = true;
				mlogin.userName = user;
			}
		}

		return r;
	}

	public synchronized boolean clearLoginUser() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.LOGINUSER);
			if (e.commit()) {
				r = true;
				mlogin.userName = null;
			}
		}

		return r;
	}
	
	public synchronized int getLoginUserID() {
		int r = -1;

		if (mconf == null) {
			r = mlogin.userID;
		} else {
			try {
				// -1 doubles as the not-loaded marker, so while no ID is stored every call reads
				// preferences again. setLoginUserID accepts only IDs of 0 or more, so -1 is never
				// stored.
				if (mlogin.userID == -1) {
					mlogin.userID = mconf.getInt(
							ConfigureItem.LOGINUSERID, -1);
				}
				r = mlogin.userID;
			} catch (ClassCastException e) {

			}
		}

		return r;		
	}
	
	public synchronized boolean setLoginUserID(int userID) {
		boolean r = false;

		// Negative IDs return false and change nothing; for example, setLoginUserID(-5) writes
		// nothing to either copy.
		if (mconf != null && userID >= 0) {
			SharedPreferences.Editor e = mconf.edit();
			e.putInt(ConfigureItem.LOGINUSERID, userID);
			if (e.commit()) {
				r = true;
				mlogin.userID = userID;
			}
		}

		return r;
	}

	public synchronized boolean clearLoginUserID() {
		boolean r = false;

		if (mconf != null) {
			SharedPreferences.Editor e = mconf.edit();
			e.remove(ConfigureItem.LOGINUSERID);
			if (e.commit()) {
				r = true;
				mlogin.userID = -1;
			}
		}

		return r;
	}
	
	
	/**
	 * Uses the same preference file as the fixed items. An item name equal to one of the
	 * ConfigureItem keys therefore overwrites that entry on disk, while mlogin keeps its old copy.
	 */
	public synchronized boolean setConfigure(String item, String value) {
		
		SharedPreferences.Editor e = mconf.edit();
		e.putString(item, value);
		boolean r = e.commit();
		if ( r ) {
			mconfHash.put(item, value);
		}
		
		return r;
	}
	
	public synchronized String getConfigure(String item) {
		
		// A cached value wins. A miss reads preferences and caches only a non-null result, so a
		// missing key is looked up again on every call.
		String r = mconfHash.get(item);
		if ( r == null ) {
			try {
				r = mconf.getString(item, null);
				if ( r != null ) mconfHash.put(item, r);
			} catch (ClassCastException e) {
				
			}
			
		} 
		
		
		return r;
	}
	
	
	public synchronized boolean clearConfigure(String item) {
		// The cache entry is dropped even if the commit then fails, so the next getConfigure
		// reloads from disk.
		mconfHash.remove(item);
		
		SharedPreferences.Editor e = mconf.edit();
		e.remove(item);
		return e.commit();
	}
	
	
	/**
	 * Only records the flag; nothing in this class checks a key.
	 */
	public synchronized void setKeyValid(boolean v) {
		mkeyValid = v;
	}
	
	
	public synchronized boolean isKeyValid() {
		return mkeyValid;
	}
	
}
