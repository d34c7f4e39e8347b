/*
 * Writes page-switch timings to the debug log and commits each one as a tracked event.
 * Constructing the class registers PageStatistics for activity lifecycle callbacks.
 */
package image;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.statistics.Statistics;

/**
 * 性能以及离线埋点日志
 * 
 *
 */
public class PerformanceLog {
	protected PerformanceLog() {
		// The cast expects a LifecycleMonitor under this key; anything else makes construction
		// throw ClassCastException.
		LifecycleMonitor lifecycleMonitor = (LifecycleMonitor)Doraemon.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(new PageStatistics());
	}
    
	/**
	 * 记录一次页面切换的
	 * @param pageBeforSwitch
	 * @param pageAfterSwitch
	 * @param costMillis
	 * @param isFirstLauncher
	 */
	public static void logSwitch(String pageBeforSwitch, String pageAfterSwitch, long costMillis, String isFirstLauncher) {
        DoraemonLog.d("PerformanceLog", "switch:" + pageBeforSwitch + "-" + pageAfterSwitch + "|" + costMillis + "|" + isFirstLauncher);

        // The two page names are joined by a dash into one argument; for example, Home and Detail
        // give Home-Detail, with costMillis passed alongside.
        UserTrack.commitEventWithoutArgs("Page_Switch",Statistics.CUSTOM_STATISTIC_PAGE_SWITCH, "switch", costMillis, pageBeforSwitch + "-" + pageAfterSwitch);
    }
}
