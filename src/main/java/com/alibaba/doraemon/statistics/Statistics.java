/*
 * Declares the statistics artifact contract, fetched under the key STATISTICS. It covers page
 * performance and page path tracking, which a Filter can narrow by name, click tracking on views
 * and list items, and paired start and end custom duration records. It also covers TBS setup and
 * teardown, upload and a user id. Integer constants classify events by family bits and small
 * subtype numbers.
 */
package com.alibaba.doraemon.statistics;

import android.view.View;

import java.util.Properties;

public interface Statistics {
    public final String STATISTICS_ARTIFACT = "STATISTICS";

    /**
     * Called with a name by the start methods that take a filter.
     */
    static public interface Filter {
        boolean doFilter(String name);
    }

	public final static int PAGE_SWITCH_PERF_STATISTICS = 0;
	
	// LifecircleStatistics
	public final static int PAGE_ENTER_STATISTICS = 1;
	public final static int PAGE_LEAVE_STATISTICS = 2;
	
	// PagePathStatistics
	public final static int PAGE_PATH_STATISTICS = 1 << 8;
	
	// UserStatistics
	public final static int USER_STATISTICS = 768;
	/**
	 * 768 is 256 | 512, so user codes carry both the page path bit and the click bit.
	 * USER_LOGIN_STATISTICS is 769.
	 */
	public final static int USER_LOGIN_STATISTICS = USER_STATISTICS | 1;
	public final static int USER_REGISTER_STATISTICS = USER_STATISTICS | 2;
	
	// ClickStatistics
	public final static int CLICK_STATISTICS = 1 << 9;
	/**
	 * CLICK_STATISTICS is 1 << 9 = 512, so control clicks are 513 and item clicks are 514.
	 */
	public final static int CLICK_CTRL_STATISTICS = CLICK_STATISTICS | 1;
	public final static int CLICK_ITEM_STATISTICS = CLICK_STATISTICS | 2;

	// Custom
	public final static int CUSTOM_STATISTIC = 1 << 12;
	/**
	 * These custom codes are plain decimal numbers, not CUSTOM_STATISTIC (4096) with bits added.
	 */
	public final static int CUSTOM_STATISTIC_PAGE_SWITCH = 62003;
	public final static int CUSTOM_STATISTIC_PAGE_CONTENT_LOAD = 62004;
	public final static int CUSTOM_STATISTIC_LAUNCH_TIME = 62005;
	public final static int CUSTOM_STATISTIC_MEM_USED = 62100;
	public final static int CUSTOM_STATISTIC_POWER_CONSUME = 62080;
	
	/**
	 * Case types are sequential values, not independent flags: FRAGMENT | ACTIVITY equals CUSTOM
	 * (3).
	 */
	public final static int CASE_TYPE_ACTIVITY = 0x1;
	public final static int CASE_TYPE_FRAGMENT = 0x2;
	public final static int CASE_TYPE_CUSTOM = 0x3;

	public void startPagePerfStatistics(Filter filter);
	public void stopPagePerfStatistics();
	public void recordStatistics(int type, String caseTitle, String... args);

	public void startPagePathStatistics(Filter filter);
	public void stopPagePathStatistics();

	public void addViewClickStatistics(final View rootView, final String pageName, final View.OnClickListener listener);
	public void addListItemClickStatistics(final View itemView, final String pageName, final View.OnClickListener listener);
	
	/**
	 * The key names one running duration, so the matching end call has to use the same key as its
	 * start.
	 */
	public void startCustomDurationStatistics(String key, String pageName, String argsString);
	public void endCustomDurationStatistics(String key);
	public void startCustomDurationStatistics(String key, Properties prop);
	public void endCustomDurationStatistics(String key, Properties prop);
	
	public void addFragmentSwitchedTime(String fragment, Long time);

    public void initTBS(String appKey, boolean openDebug, String pid, String pidKey);
    public void unInitTBS();

    public void uploadStatistics();

    public void setUid(String uid);
    public String getUid();
}
