package image;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.statistics.Statistics;

/**
 * Page statistics fed by the LIFECYCLE artifact. Path statistics: each activity enters its page
 * when resumed and leaves it when paused (UserTrack). Perf statistics: the time from the last
 * pause (or, for the first page, from its creation) to an activity's resume, and each fragment
 * switch, are logged as page switches. A page, named by its class, counts when the kind's filter
 * accepts it, or always without a filter.
 */
public class PageStatistics extends ActivityLifecycleCallbacksCompat {
    private static boolean perfStarted = false;
    private static boolean pathStarted = false;
    private static Statistics.Filter perfFilter;
    private static Statistics.Filter pathFilter;
    private static String lastPage;
    private static long createdAt;
    private static long pausedAt;

    public static synchronized void startPagePerfStatistics(Statistics.Filter filter) {
        perfStarted = true;
        perfFilter = filter;
    }

    public static synchronized void stopPagePerfStatistics() {
        perfStarted = false;
    }

    public static synchronized void startPagePathStatistics(Statistics.Filter filter) {
        pathStarted = true;
        pathFilter = filter;
    }

    public static synchronized void stopPagePathStatistics() {
        pathStarted = false;
    }

    public static synchronized void recordFragmentSwitch(String page, Long switchMillis) {
        if (perfStarted && accepts(perfFilter, page)) {
            PerformanceLog.logSwitch(lastPage, page, switchMillis == null ? 0 : switchMillis, "false");
        }
    }

    private static boolean accepts(Statistics.Filter filter, String page) {
        return filter == null || filter.doFilter(page);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (PageStatistics.class) {
            createdAt = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String page = activity.getClass().getName();
        synchronized (PageStatistics.class) {
            if (pathStarted && accepts(pathFilter, page)) {
                UserTrack.enter(page);
            }
            if (perfStarted && accepts(perfFilter, page)) {
                long from = pausedAt > 0 ? pausedAt : createdAt;
                PerformanceLog.logSwitch(lastPage, page, System.currentTimeMillis() - from, String.valueOf(pausedAt == 0));
            }
            lastPage = page;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String page = activity.getClass().getName();
        synchronized (PageStatistics.class) {
            if (pathStarted && accepts(pathFilter, page)) {
                UserTrack.leave(page);
            }
            pausedAt = System.currentTimeMillis();
        }
    }
}
