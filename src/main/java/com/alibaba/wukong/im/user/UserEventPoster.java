/*
 * Tells the app about added or changed users in two ways: each registered UserListener is called
 * on the UI thread through CallbackUtils.runOnUiThread, and the same list is posted through
 * EventPoster under an add or an update action string. Overloads taking one User wrap it in a
 * one-element list. Null users and null or empty lists post nothing. Listeners and event receivers
 * get the same list object, not a copy.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserListener;

import com.alibaba.wukong.im.base.EventPoster;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 向应用层发送撩用户相关的通知
 */
@Singleton
public class UserEventPoster {
	@Inject
    protected EventPoster mEventPoster;
	
	//应用层注册的回调listener
	private List<UserListener> listeners = new CopyOnWriteArrayList<UserListener>();
	
	@Inject
	public UserEventPoster() {
	}
	
	//注册回调,listener不可以为null
	public void addListener(UserListener listener) {
		// The list is a CopyOnWriteArrayList, so a listener may add or remove listeners while a
		// post loop iterates; that loop keeps the snapshot it started with. A listener added twice
		// is called twice, and remove takes out only its first occurrence.
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	//反注册,listener不可以为null
	public void removeListener(UserListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

    //发送联系人新增通知
    public void postAdded(User object) {
        if (object != null) {
            final ArrayList<User> collections = toList(object);
            
            //sdk调用通知
            CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Iteration happens when the UI-thread task runs, so the listeners called are
					// those registered at that moment.
					for (UserListener listener : listeners) {
						listener.onAdded(collections);
					}
				}
            });
            
            //eventb通知
            mEventPoster.post("com.alibaba.wukong.USER_ADD", collections);
        }
    }

    //发送联系人新增通知
    public void postAdded(final ArrayList<User> collections) {
        // The caller's own list is handed to listeners and to the event, so changing it after this
        // call changes what they receive.
        if (collections != null && !collections.isEmpty()) {
            //sdk调用通知
            CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (UserListener listener : listeners) {
						listener.onAdded(collections);
					}
				}
            });
            
            //eventb层通知
            mEventPoster.post("com.alibaba.wukong.USER_ADD", collections);
        }
    }

    //发送联系人更新通知
    public void postChanged(User object) {
        if (object != null) {
            final ArrayList<User> collections = toList(object);
            //sdk回调层通知
            CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (UserListener listener : listeners) {
						listener.onChanged(collections);
					}
				}
            });
            
            //eventb层通知
            mEventPoster.post("com.alibaba.wukong.USER_UPDATED", collections);
        }
    }

    //发送联系人更新通知
    public void postChanged(final ArrayList<User> collections) {
        if (collections != null && !collections.isEmpty()) {
            //sdk层回调通知
            CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (UserListener listener : listeners) {
						listener.onChanged(collections);
					}
				}
            });
            
            //eventb层通知
            mEventPoster.post("com.alibaba.wukong.USER_UPDATED", collections);
        }
    }

    /**
     * Wraps one user so the single-user overloads can reuse the list-based listener and event
     * calls.
     */
    private ArrayList<User> toList(User object) {
        ArrayList<User> collections = new ArrayList<User>();
        collections.add(object);
        return collections;
    }
}
