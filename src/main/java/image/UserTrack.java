/*
 * Static facade whose methods forward page, click, event and account records to the TBS API,
 * adding the stored user id to page enter and leave arguments. The click, item, enter, leave,
 * uninit and forceUpload calls catch any Throwable, so a tracking failure does not reach the
 * caller. beginEvent, endEvent, commitEvent and the account methods do not catch. init sets the
 * environment, crash handling, channel and keys before calling TBS.init.
 */
package image;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.util.Properties;

public class UserTrack {
	public static boolean enabled = false;
	private static boolean loggingEnabled = false;
	private static boolean securityEnabled = false;
	private static int samplePercent = 100;
	/**
	 * Set by setUserId; when non-empty, it is added to every page enter and leave argument.
	 */
	private static String userId = null;

	private static int defaultEventId = 61002;
	
	/**
	 * 事件的开始和结束
	 * 
	 * @param trackEvent 事件标识符
	 */
	public static void beginEvent(String trackEvent, Properties properties) {
		TBS.Ext.commitEventBegin(trackEvent, properties);
	}

	public static void endEvent(String trackEvent, Properties properties) {
		TBS.Ext.commitEventEnd(trackEvent, properties);
	}

    /**
     * 按钮点击打点
     */
    public static void clickButton(String buttonName, String... pageArgs) {
        try {
            TBS.Adv.ctrlClicked(CT.Button,buttonName,pageArgs);
        } catch (Throwable throwable) {
        }
    }

    public static void itemSelected(String buttonName,int index) {
        try {
            TBS.Page.itemSelected(CT.Button,buttonName,index);
        } catch (Throwable throwable) {
        }
    }

	public static void setUserId(String uid) {
	    userId = uid;
	}
	public static String getUserId() {
	    return userId;
	}

    public static void enter(String pageName) {
        enterWithArgs(pageName,null);
    }

    public static void enterWithArgs(String pageName,String args) {

        try {
            // With no user id, the caller's args pass through as they are, possibly as a
            // one-element array holding null. Otherwise userId=42 with args a=1 gives the single
            // argument userId=42,a=1.
            if(TextUtils.isEmpty(userId)) {
                TBS.Adv.enter(pageName,new String[]{args});
            } else {
                String argStr = "userId="+userId;
                if(!TextUtils.isEmpty(args)) {
                    argStr += "," + args;
                }

                TBS.Adv.enter(pageName,new String[]{argStr});
            }
        } catch (Throwable e) {
        }
    }

    public static void leave(String pageName) {
        leaveWithArgs(pageName,null);
    }

    public static void leaveWithArgs(String pageName,String args) {
        try {
            if(TextUtils.isEmpty(userId)) {
                TBS.Adv.leave(pageName,new String[]{args});
            } else {
                String argStr = "userId="+userId;
                if(!TextUtils.isEmpty(args)) {
                    argStr += "," + args;
                }

                TBS.Adv.leave(pageName, new String[]{argStr});
            }
        } catch (Throwable e) {
        }
    }
    
    public static void init(Context context, String ttid, boolean enableDebug, String appKey, String secret) {
        TBS.setEnvironment(context);

        TBS.CrashHandler.disableEffect();
        TBS.CrashHandler.setSubmitToSystemFlag();
        
        try {
            // In debug mode the crash handler is turned off after the earlier crash flags are set.
            if (enableDebug) {
                TBS.turnDebug();
                TBS.CrashHandler.turnOff();
            }
            
            TBS.setChannel(ttid);
            
            // If either the key or the secret is empty, key setup goes to security SDK support
            // instead of setKey.
            if(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secret)) {
                TBS.turnOnSecuritySDKSupport();
            } else {
                TBS.setKey(appKey, secret);
            }
            TBS.init();
        } catch (Throwable throwable) {
        	// Initialization errors are only logged at debug level; the caller is not told.
        	DoraemonLog.d("DoraemonUT", "initUserTrackError--->>",throwable);
        }
    }
    
    public static void uninit() {
    	try {
			TBS.uninit();
		} catch (Throwable throwable) {
        	DoraemonLog.d("DoraemonUT", "initUserTrackError--->>",throwable);
        }
    }

    public static void updateAccount(String account) {
        // An empty account is ignored, so nothing is sent.
        if(!TextUtils.isEmpty(account)) {
            TBS.updateUserAccount(account);
        }
    }
    
    public static void registerUser(String account) {
        if(!TextUtils.isEmpty(account)) {
            TBS.userRegister(account);
        }
    }

    public static void forceUpload() {
        try {
            TBS.Adv.forceUpload();
        } catch (Throwable throwable) {
        	DoraemonLog.d("DoraemonUT", "forceUpload--->>",throwable);
        }
    }

    public static void commitEvent(String viewCode, int eventId,
                                   Object arg1, Object arg2, Object arg3,
                                   String... args)
    {
        TBS.Ext.commitEvent(viewCode,eventId,arg1,arg2,arg3,args);
    }

    public static void commitEventWithoutArgs(String viewCode, int eventId,
                                   Object arg1, Object arg2, Object arg3)
    {
        // An empty array rather than null is passed as the varargs.
        commitEvent(viewCode,eventId,arg1,arg2,arg3,new String[0]);
    }

}
