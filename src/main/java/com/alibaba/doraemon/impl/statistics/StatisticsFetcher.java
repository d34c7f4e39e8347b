/*
 * Supplies the statistics artifact: init registers a page-tracking activity callback with the
 * LIFECYCLE artifact and then builds the statistics object, which getArtifact returns; called
 * before init, getArtifact returns null.
 */
package com.alibaba.doraemon.impl.statistics;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import image.PageStatistics;
import image.StatisticsImpl;

public class StatisticsFetcher implements ArtifactFetcher {

    private StatisticsImpl mStatistics;

    @Override
    public Object getArtifact() {
        return mStatistics;
    }

    @Override
    public void init(Context context) {
        // The LIFECYCLE artifact must already be set up, since its result is used without a null
        // check.
        LifecycleMonitor lifecycleMonitor = (LifecycleMonitor)Doraemon.getArtifact("LIFECYCLE");
        lifecycleMonitor.registerActivityLifecycleCallbacks(new PageStatistics());

        mStatistics = new StatisticsImpl(context);
    }
}
