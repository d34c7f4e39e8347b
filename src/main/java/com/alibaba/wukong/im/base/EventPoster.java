/*
 * Publishes named events inside the app process through LocalBroadcastManager, one broadcast per
 * post call, with the event string as the intent action.
 */
package com.alibaba.wukong.im.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class EventPoster {
    LocalBroadcastManager localBroadcastManager;

    @Inject
    public EventPoster(@Named("wukongim") Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * A null event throws. Data travels under the "data" extra as a Serializable and may be null,
     * so receivers read it with getSerializableExtra.
     */
    public void post(String event, ArrayList<?> data) {
        if (event == null) {
            throw new IllegalArgumentException(
                    "event is null");
        }

        Intent intent = new Intent(event);
        intent.putExtra("data", data);
        Log.v("EventPoster", "EventPoster Message Sent: " + event);
        localBroadcastManager.sendBroadcast(intent);
    }
}
