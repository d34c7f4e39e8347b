package com.alibaba.doraemon.utils;

import android.widget.AbsListView;

import java.lang.reflect.Field;

/**
 * Puts listeners in front of a list's own OnScrollListener: each hook sees every scroll event and
 * hands it on to the listener that was set before it.
 */
public class ScrollListenerHooker {

	public static abstract class OnScrollHookListener implements AbsListView.OnScrollListener {
		private AbsListView.OnScrollListener next;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (next != null) {
				next.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (next != null) {
				next.onScrollStateChanged(view, scrollState);
			}
		}
	}

	/**
	 * Whether a hook of exactly that class is on the list.
	 */
	public static boolean examHookedbyClass(AbsListView view, Class<?> hookClass) {
		AbsListView.OnScrollListener listener = currentListener(view);
		while (listener instanceof OnScrollHookListener) {
			if (listener.getClass() == hookClass) {
				return true;
			}
			listener = ((OnScrollHookListener) listener).next;
		}
		return false;
	}

	public static void hookScrollListener(AbsListView view, OnScrollHookListener hook) {
		try {
			hook.next = readListener(view);
		} catch (Exception e) {
			// The list's own listener cannot be read; keep it rather than replace it.
			return;
		}
		view.setOnScrollListener(hook);
	}

	private static AbsListView.OnScrollListener currentListener(AbsListView view) {
		try {
			return readListener(view);
		} catch (Exception e) {
			return null;
		}
	}

	private static AbsListView.OnScrollListener readListener(AbsListView view) throws Exception {
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		return (AbsListView.OnScrollListener) field.get(view);
	}
}
