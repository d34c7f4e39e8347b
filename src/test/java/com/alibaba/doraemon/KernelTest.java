/*
 * Tests Doraemon's thread pool, lifecycle monitor, event bus and trace artifacts, each taken from
 * Doraemon.getArtifact after the base class has initialised Doraemon. The thread test pauses a
 * one-slot group, queues tasks and then resumes it, so the run order depends only on priority. The
 * lifecycle and event bus tests drive Robolectric activity controllers and check which callbacks
 * and broadcasts arrive in each state. The trace test points LogUploader at a loopback server
 * through shared preferences, then keeps uploading and unzipping the posted body until the traced
 * line shows up.
 */
package com.alibaba.doraemon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.trace.Trace;

import image.LogUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class KernelTest extends DoraemonTestSupport {

    /**
     * Every call returns a THREAD artifact joined to the named group; the tests rely on group
     * settings made through one handle applying to tasks started through another.
     */
    private static Thread thread(String group) {
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(group);
        return thread;
    }

    @Test
    public void threadRunsTheWaitingTasksOfAGroupByPriority() throws Exception {
        // With one slot and the group paused, all three tasks wait in the queue before any runs,
        // so only their priorities can decide the order.
        thread("prio").setGroupConcurrents(1);
        thread("prio").pauseGroupThread();
        List<Priority> order = Collections.synchronizedList(new ArrayList<Priority>());
        for (Priority priority : new Priority[] {Priority.LOW, Priority.IMMEDIATE, Priority.NORMAL}) {
            Thread task = thread("prio");
            task.setPriority(priority);
            // Tasks run on pool threads, which is why order is a synchronized list.
            task.start(() -> order.add(priority));
        }
        thread("prio").resumeGroupThread();

        waitFor(() -> order.size() == 3);
        // The tasks were submitted as LOW, IMMEDIATE, NORMAL, so this order shows the queue was
        // sorted by priority rather than by arrival.
        assertEquals(asList(Priority.IMMEDIATE, Priority.NORMAL, Priority.LOW), order);
    }

    @Test
    public void lifecycleSeesAnActivitysCallbacks() {
        List<String> seen = new ArrayList<String>();
        ((LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE")).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksCompat() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                seen.add("created");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                seen.add("resumed");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                seen.add("stopped");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                seen.add("destroyed");
            }
        });

        // setup() runs create, start and resume; the callback only records the four events it
        // overrides, so the pause and start events leave no entry.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals(asList("created", "resumed", "stopped", "destroyed"), seen);
    }

    @Test
    public void eventBusHoldsBroadcastsWhileStoppedAndDropsTheReceiverWithItsActivity() {
        List<String> received = new ArrayList<String>();
        // The activity is already resumed when the receiver is registered against it, so the first
        // broadcast is delivered at once.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ((EventButler) Doraemon.getArtifact("EVENTBUS")).registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("n"));
            }
        }, controller.get(), new IntentFilter("ping"));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        // sendBroadcastSync delivers on the calling thread, so the assertions can follow directly
        // with no looper idling.
        broadcasts.sendBroadcastSync(new Intent("ping").putExtra("n", "1"));
        controller.pause().stop();
        // Sent while the activity is stopped, this broadcast is held back and only arrives once
        // the activity resumes.
        broadcasts.sendBroadcastSync(new Intent("ping").putExtra("n", "2"));
        assertEquals(asList("1"), received);
        controller.start().resume();
        assertEquals(asList("1", "2"), received);

        controller.pause().stop().destroy();
        // After the activity is destroyed its receiver has been removed, so this broadcast reaches
        // no one.
        broadcasts.sendBroadcastSync(new Intent("ping").putExtra("n", "3"));
        assertEquals(asList("1", "2"), received);
    }

    @Test
    public void eventBusHandlerKeepsDeliveringWhenAnotherActivityStops() {
        List<Integer> handled = new ArrayList<Integer>();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // The handler is tied to the second activity, which stays resumed, so stopping the first
        // activity must not hold its messages back.
        Handler handler = ((EventButler) Doraemon.getArtifact("EVENTBUS")).newHandler(message -> handled.add(message.what),
                second, Looper.getMainLooper());

        first.pause().stop();
        handler.sendEmptyMessage(7);
        // idle() runs the message that is waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(7), handled);
    }

    @Test
    public void traceWritesALogAndUploadsItToTheConfiguredServer() throws Exception {
        List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());
        // Each upload body is recorded; the list is synchronized because the HttpServer handler
        // runs on its own threads.
        String host = serve("/log", exchange -> {
            uploads.add(readAll(exchange.getRequestBody()));
            respond(exchange, 200, new byte[0]);
        });
        // LogUploader reads its host from this preference, so uploads reach the loopback server,
        // whose /log handler records them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LogUploader.LOG_HOST_PREF, host).commit();

        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        // Trace group "42" matches the id given to LogUploader below.
        trace.addTrace2Group("42");
        trace.startTrace("send");
        trace.info("hello trace");
        trace.endTrace();

        // each line reaches the file on a pool thread of its own; upload again until the info line
        // is there
        String log = "";
        long end = System.currentTimeMillis() + 10000;
        while (!log.contains("hello trace") && System.currentTimeMillis() < end) {
            int before = uploads.size();
            trace.upload(new Date(), 1, new LogUploader("wk", "1.1.1", "42"));
            long next = System.currentTimeMillis() + 500;
            // Each attempt waits up to 500 ms for a new body, and the loop is capped at 10 s
            // overall.
            waitFor(() -> uploads.size() > before || System.currentTimeMillis() > next);
            if (uploads.size() > before) {
                byte[] body = uploads.get(uploads.size() - 1);
                // The posted body may start with bytes that come before the compressed log; the
                // loop scans for the gzip magic bytes 0x1f 0x8b to find where it begins.
                int gzip = 0;
                while (!(body[gzip] == (byte) 0x1f && body[gzip + 1] == (byte) 0x8b)) {
                    gzip++;
                }
                // Decompresses from that offset to the end of the body.
                log = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body, gzip, body.length - gzip))),
                        StandardCharsets.UTF_8);
            }
        }
        // The decoded log is passed as the failure message so a mismatch shows what was actually
        // uploaded.
        assertTrue(log, log.contains("hello trace"));
        assertTrue(log.contains("send"));
    }
}
