/*
 * Implements the Statistics interface by forwarding to UserTrack and PageStatistics. Page enter,
 * leave, click, item, register and login actions go through recordStatistics. Custom duration
 * events are started and ended by event id and are skipped when the id is empty. Click tracking on
 * a view first tags the view with its statistics id, then tries ClickSupport on API 14 and up.
 * Otherwise it installs a ClickTouchDelegate, which wraps the view's click listener on the first
 * touch.
 */
package image;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.statistics.Statistics;
import com.alrotro.R;

import java.util.Properties;

public class StatisticsImpl implements Statistics {
    private Context mContext;

    public StatisticsImpl(Context context) {
        mContext = context;
    }

    @Override
    public void initTBS(String ttid,boolean enableDebug,String appKey,String appSecret) {
        UserTrack.init(mContext,ttid,enableDebug,appKey,appSecret);

    }

    @Override
    public void unInitTBS() {
        UserTrack.uninit();
    }

    @Override
    public void setUid(String userId) {
        UserTrack.setUserId(userId);
    }

    @Override
    public String getUid() {
        return UserTrack.getUserId();
    }

    @Override
    public void startPagePerfStatistics(Filter filter) {
        PageStatistics.startPagePerfStatistics(filter);
    }

    @Override
    public void stopPagePerfStatistics() {
        PageStatistics.stopPagePerfStatistics();
    }

    @Override
    public void startPagePathStatistics(Filter filter) {
        PageStatistics.startPagePathStatistics(filter);
    }

    @Override
    public void stopPagePathStatistics() {
        PageStatistics.stopPagePathStatistics();
    }

    @Override
    public void startCustomDurationStatistics(String eventId, Properties pm) {
        // An empty id skips the event, so a matching end call with the same id is also skipped.
        if(!TextUtils.isEmpty(eventId)) {
            UserTrack.beginEvent(eventId, pm);
        }
    }

    @Override
    public void endCustomDurationStatistics(String eventId, Properties pm) {
        if(!TextUtils.isEmpty(eventId)) {
            UserTrack.endEvent(eventId, pm);
        }
    }

    @Override
    public void startCustomDurationStatistics(String trackEvent, String actionEvent, String args) {
        if(!TextUtils.isEmpty(trackEvent)) {
            // The event name always goes in; the action and description keys are added only when
            // non-empty.
            Properties pm = new Properties();
            pm.put("EVENT_NAME",trackEvent);
            if (!TextUtils.isEmpty(actionEvent)) {
                pm.put("ACTION_NAME",actionEvent);
            }
            if (!TextUtils.isEmpty(args)) {
                pm.put("DESCRIPTION",args);
            }

            UserTrack.beginEvent(trackEvent, pm);
        }
    }

    @Override
    public void endCustomDurationStatistics(String trackEvent) {
        if(!TextUtils.isEmpty(trackEvent)) {
            UserTrack.endEvent(trackEvent, null);
        }
    }

    @Override
    public void addViewClickStatistics(final View v,String viewId,final View.OnClickListener listener) {
        if(v != null) {
            // The tag is set before any hook is installed, because the click wrapper reads it when
            // the click fires to name the tracked button.
            v.setTag(R.id.doraemon_click_view_id,viewId);

            // When ClickSupport reports success, the touch-delegate route is skipped; below API 14
            // it is not tried at all.
            if(Build.VERSION.SDK_INT >= 14 && ClickSupport.tryAddPerfListener(v,listener)) {
                return;
            }

            TouchDelegate currentTouchDelegate = v.getTouchDelegate();
            // Installing only when the view does not already have a ClickTouchDelegate stops
            // repeated calls from stacking delegates. The old delegate is passed in so its
            // behavior continues.
            if (!(currentTouchDelegate instanceof ClickTouchDelegate)) {
                TouchDelegate delegate = new ClickTouchDelegate(v, currentTouchDelegate,listener);
                v.setTouchDelegate(delegate);
            }
        }
    }

    @Override
    public void addListItemClickStatistics(final View v, String stId,final View.OnClickListener listener) {
        if(v == null || !(v instanceof ListView)) {
            DoraemonLog.e("StatisticsImpl","addListItemClickStatistics : listView invalid !");
            return;
        }

        v.setTag(R.id.doraemon_click_view_id,stId);
        // The layout listener is not removed, so items are checked again on every layout pass.
        // This covers views added later, and the instanceof check keeps already-hooked items from
        // being wrapped again.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (!(v.getTouchables().size()> 0)) {
                        return ;
                    }

                    for (View itemView : v.getTouchables()) {
                        if(Build.VERSION.SDK_INT >= 14 && ClickSupport.tryAddPerfListener(itemView,listener)) {
                            continue;
                        }

                        TouchDelegate currentTouchDelegate = itemView.getTouchDelegate();
                        if (!(currentTouchDelegate instanceof ClickTouchDelegate)) {
                            TouchDelegate delegate = new ClickTouchDelegate(itemView, currentTouchDelegate,listener);
                            itemView.setTouchDelegate(delegate);
                        }
                    }
                } catch(IndexOutOfBoundsException e) {
                }
            }
        });
    }

    @Override
    public void addFragmentSwitchedTime(String pageName, Long switchedTime) {
        PageStatistics.recordFragmentSwitch(pageName, switchedTime);
    }

    @Override
    public void recordStatistics(int action, String pageName, String... args) {
        switch (action) {
            case PAGE_ENTER_STATISTICS:
                UserTrack.enter(pageName);
                return;
            case PAGE_LEAVE_STATISTICS:
                UserTrack.leave(pageName);
                return;
            case CLICK_CTRL_STATISTICS:
                UserTrack.clickButton(pageName,args);
                return;
            case CLICK_ITEM_STATISTICS:
                // The index defaults to 0 when no args are given; args {"3"} gives index 3, and a
                // non-numeric first arg throws NumberFormatException to the caller.
                int index = 0;
                if(args.length > 0) {
                    index = Integer.parseInt(args[0]);
                }
                UserTrack.itemSelected(pageName,index);
                return;
            case USER_REGISTER_STATISTICS:
                UserTrack.registerUser(pageName);
                return;
            case USER_LOGIN_STATISTICS:
                UserTrack.updateAccount(pageName);
                return;
            default:
                // Unknown actions are ignored.
                return;
        }
    }

    @Override
    public void uploadStatistics() {
        UserTrack.forceUpload();
    }
}
