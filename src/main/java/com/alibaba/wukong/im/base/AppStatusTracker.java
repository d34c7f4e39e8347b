/*
 * Reports whether the app is in the foreground or background to the server through
 * AppStatusService. After init, a connection listener keeps a static connected flag, and lifecycle
 * callbacks drive two main-thread tasks. A stop of the current activity schedules a switch to
 * silent (status 1). A resume cancels that switch and, when needsActiveSwitch is set, requests
 * active (status 0). Each task does its request on the injected IMContext executor, so sIMContext
 * must be set before any activity resumes or stops after init.
 */
package com.alibaba.wukong.im.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.selrovel.idl.client.ServiceFactory;

import image.MessageRequestHandler;
import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;

public class AppStatusTracker {
    @Inject
    protected static IMContext sIMContext;

    /**
     * Guards init so the lifecycle and connection listeners are registered once; later calls do
     * nothing.
     */
    private static boolean initialized = false;
    /**
     * Stays false until the first onConnected, so switches tried before then take the
     * not-connected branch.
     */
    private static boolean connected = false;

    AppStatusTracker() {
        // Noop
    }

    public static void init() {
        if (!initialized) {
            LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
            lifecycleMonitor.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

            AuthService.getInstance().registerConnectionListener(new ConnectionListener() {
                @Override
                public void onDisconnected(String reason) {
                    connected = false;
                }

                @Override
                public void onConnected() {
                    connected = true;
                }
            });
            initialized = true;
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    static class ActivityLifecycleTracker extends ActivityLifecycleCallbacksCompat {
        /**
         * True until an activity resumes and set back to true by the silent task; while true,
         * stops are ignored and a successful silent switch queues no active switch.
         */
        private boolean notResumed = true;
        /**
         * Whether a resume should send status 0: set true after a successful silent switch or a
         * failed or skipped active one, false after a successful active switch or a failed or
         * skipped silent one.
         */
        private boolean needsActiveSwitch = true;
        private int currentActivityHash;

        private Handler mHandler = new Handler(Looper.getMainLooper());

        private Runnable switchToSilentTask = new Runnable() {
            @Override
            public void run() {
                // Set before the async request, so a resume during the request is seen by the
                // success callback as notResumed false.
                notResumed = true;
                sIMContext.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected()) {
                            // No silent status was sent, so a later resume has nothing to undo.
                            needsActiveSwitch = false;
                        } else {
                            // status 1: silent
                            switchStatus(1, new Callback<Void> () {
                                @Override
                                public void onSuccess(Void v) {
                                    needsActiveSwitch = true;
                                    // A resume during the silent request may have found
                                    // needsActiveSwitch false and posted nothing, so the active
                                    // task is queued here.
                                    if (!notResumed) {
                                        mHandler.post(switchToActiveTask);
                                    }
                                }

                                @Override
                                public void onException(String code, String reason) {
                                    Log.v("AppStatusTracker", "switch to silent fail");
                                    needsActiveSwitch = false;
                                }

                                @Override
                                public void onProgress(Void v, int progress) {
                                    // noop
                                }
                            });
                        }
                    }
                });
            }
        };

        private Runnable switchToActiveTask = new Runnable() {
            @Override
            public void run() {
                sIMContext.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected()) {
                            // Keeps the flag set so the next resume retries the active switch.
                            needsActiveSwitch = true;
                        } else {
                            // status 0: active
                            switchStatus(0, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void v) {
                                    needsActiveSwitch = false;
                                }

                                @Override
                                public void onException(String code, String reason) {
                                    Log.v("AppStatusTracker", "switch to active fail");
                                    needsActiveSwitch = true;
                                }

                                @Override
                                public void onProgress(Void v, int progress) {
                                    // noop
                                }
                            });
                        }
                    }
                });
            }
        };

        private ActivityLifecycleTracker() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            notResumed = false;
            currentActivityHash = activity.hashCode();
            if (needsActiveSwitch) {
                // A delay of 0 still queues the task behind the current main-thread message
                // instead of running it inside this callback.
                mHandler.postDelayed(switchToActiveTask, 0);
            }
            // Cancels a silent switch from an earlier stop, so returning within 180000 ms sends
            // nothing.
            mHandler.removeCallbacks(switchToSilentTask);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When one activity opens another, the new one resumes before the old one stops, so
            // the old one's hash differs and its stop is skipped.
            if (notResumed || currentActivityHash != activity.hashCode()) {
                return;
            }
            // switch to silent after three minutes in background
            mHandler.postDelayed(switchToSilentTask, 60 * 3 * 1000);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        /**
         * Wraps the callback in a MessageRequestHandler whose convert returns null for the Void
         * reply, then sends the status through AppStatusService.switchTo.
         */
        private void switchStatus(int status, Callback<Void> callback) {
            MessageRequestHandler<Void, Void>  handler = new MessageRequestHandler<Void, Void>(callback) {
                @Override
                public Void convert(Void data) {
                    return null;
                }
            };
            AppStatusService standSwitch = ServiceFactory.get(AppStatusService.class);
            standSwitch.switchTo(status, handler);
        }
    }
}
