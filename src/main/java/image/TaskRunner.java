/*
 * Runs submitted Callables on one shared scheduled thread pool and keeps a TaskInfo for each.
 * Tasks are grouped by name, and each group has a concurrency limit, a pause flag and a
 * priority-ordered waiting queue. addTask either submits a task at once or queues it. When a task
 * finishes, its CallableWrapper posts a message to the main-thread Handler, and handleMessage
 * delivers the result to the caller's callback, drops the task's bookkeeping and starts waiting
 * tasks that now fit. Callers, pool threads and the main thread share the groups and tasks maps,
 * so each access holds the TaskRunner monitor.
 */
package image;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Trace;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * 线程组，用于分组操作线程
 */

public class TaskRunner implements Handler.Callback {
    /**
     * Group state by name. Tasks without a group share the "NonGroup" entry, which addTask starts
     * without checking its limit or paused flag.
     */
    private Map<String, GroupInfo> groups = new HashMap<String, GroupInfo>();
    /**
     * Keyed by the caller's own callable, not its CallableWrapper, so cancelTask, isCancelled and
     * the wrapper can all find a task through the object the caller holds. An entry lives from
     * addTask until handleMessage sees the task complete, cancelTask succeeds, or cancelGroup
     * drops it.
     */
    private Map<Callable<?>, TaskInfo> tasks = new HashMap<Callable<?>, TaskInfo>();
    private final static String[] EMPTY_STRINGS = new String[0];
    /**
     * Set to true only by handleMessage on message 1, which setFrozen posts with a delay. While it
     * is set, every start path consults canRunInBackground.
     */
    private boolean frozen = false;
    private static TaskRunner instance = null;
    /**
     * Pool size factor: threads = cores * 3, so a device reporting 4 cores gets a fixed pool of 12
     * threads.
     */
    private final int maxThreadsPerCore = 3;
    private final int minThreadsPerCore = 1;
    /**
     * Bound to the main Looper with this object as callback, so completion and freeze messages are
     * handled on the main thread in handleMessage.
     */
    private Handler mainHandler;

    protected TaskRunner() {
        monitors = new CopyOnWriteArrayList<ThreadMonitorTask>();
        // getCpuCount returns 2 when counting fails or finds nothing.
        int coreNum = getCpuCount();
        if (coreNum == 0) {
            coreNum = 2;
        }
        // Threads are named with a shared counter that starts at 1 and increases per created
        // thread.
        executor = Executors.newScheduledThreadPool(coreNum * maxThreadsPerCore, new ThreadFactory() {
            private AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("Doraemon-Thread-" + threadNumber.getAndIncrement());
                return thread;
            }
        });
        mainHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     *
     * @return The number of cores, or 2 if failed to get result
     */
    private int getCpuCount() {
        // listFiles returns null when the directory can't be read. The NullPointerException from
        // files.length lands in the catch and gives the same fallback of 2.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuDirFilter());
            // Return the number of cores (virtual CPU devices)

            return files.length > 0 ? files.length : 2;
        } catch (Exception e) {
            // Print exception
            e.printStackTrace();
            // Default to return 2 cores
            return 2;
        }
    }

    /**
     * Reports false once the task's entry is gone, which happens after it finishes or is removed
     * by cancelTask or cancelGroup, and also for a callable never added.
     */
    public synchronized boolean isCancelled(Callable<?> callable) {
        TaskInfo task = tasks.get(callable);
        if (task != null) {
            return task.cancelled;
        }
        return false;
    }

    /**
     * A ThreadMonitorTask passed here is registered as a listener instead of being run, unless it
     * is already cancelled. Any other task is recorded and then either submitted at once or parked
     * in its group's waiting queue, from which handleMessage or resumeGroup later starts it.
     * Adding the same callable twice replaces its earlier map entry.
     */
    public synchronized void addTask(String name, Callable<?> callable, Handler.Callback callback, String groupName,
                                     Priority priority) {
        if (callable instanceof ThreadMonitorTask) {
            ThreadMonitorTask monitor = (ThreadMonitorTask) callable;
            if (!monitor.isCancel()) {
                monitors.add(monitor);
            }
            return;
        }

        if (callable == null) {
            return;
        }

        // 1: task added
        notifyMonitors(callable, groupName, 1);

        TaskInfo task = new TaskInfo();
        task.mName = name;
        // The pool runs this wrapper rather than the callable, so monitor hooks run around the
        // call and completion is posted back to the main thread.
        task.callableWrapper = new CallableWrapper(callable);
        task.callback = callback;
        task.groupName = groupName;
        task.priority = priority;
        task.cancelled = false;
        tasks.put(callable, task);

        GroupInfo groupInfo;
        if (TextUtils.isEmpty(task.groupName)) {
            groupInfo = groups.get("NonGroup");
            if (groupInfo == null) {
                groupInfo = new GroupInfo();
                groups.put("NonGroup", groupInfo);
            }

            // canRunInBackground returns true for every name, so this condition is false. If it
            // held, debug mode would log a stack trace and throw, and release mode would queue the
            // task.
            if (frozen && !canRunInBackground(name)) {
                if (Doraemon.getDebugMode()) {
                    dumpCrashLog(name);
                    throw new RuntimeException("add task " + name + " to doraemon thread pool in background!");
                } else {
                    groupInfo.waitingQueue.add(task);
                }
            } else {
                // Ungrouped tasks start at once regardless of how many are already running.
                task.future = executor.submit(task.callableWrapper);
                groupInfo.runningList.add(task);
            }
        } else {
            groupInfo = groups.get(task.groupName);
            if (groupInfo == null) {
                groupInfo = new GroupInfo();
                groups.put(task.groupName, groupInfo);
            }

            if (frozen && !canRunInBackground(name)) {
                if (Doraemon.getDebugMode()) {
                    dumpCrashLog(name);
                    throw new RuntimeException("add task " + name + " to doraemon thread pool in background!");
                } else {
                    groupInfo.waitingQueue.add(task);
                }
            } else {
                // A grouped task starts only while the group is below its limit (unlimited by
                // default) and not paused. Otherwise it waits in priority order.
                if (groupInfo.runningList.size() < groupInfo.maxConcurrents && !groupInfo.paused) {
                    task.future = executor.submit(task.callableWrapper);
                    groupInfo.runningList.add(task);
                } else {
                    groupInfo.waitingQueue.add(task);
                }
            }

        }

    }

    /**
     * 取消线程
     */
    public synchronized void cancelTask(Callable<?> callable, boolean mayInterruptIfRunning) {
        // The task is marked cancelled first, so even when the cancel below fails, handleMessage
        // skips its callback.
        TaskInfo task = tasks.get(callable);
        if (task != null) {
            task.cancelled = true;
            // Future.cancel returns false when the task already completed or was cancelled. In
            // that case the entries are left for handleMessage to remove once the wrapper reports.
            if (task.future != null && !task.future.cancel(mayInterruptIfRunning)) {
                return;
            }
            if (!TextUtils.isEmpty(task.groupName)) {
                GroupInfo groupInfo = groups.get(task.groupName);
                if (groupInfo != null) {
                    // A task with a future was submitted and sits in runningList. One without a
                    // future is still queued.
                    if (task.future != null) {
                        groupInfo.runningList.remove(task);
                    } else {
                        groupInfo.waitingQueue.remove(task);
                    }
                }
            } else {
                GroupInfo groupInfo = groups.get("NonGroup");
                if (groupInfo != null) {
                    if (task.future != null) {
                        groupInfo.runningList.remove(task);
                    } else {
                        groupInfo.waitingQueue.remove(task);
                    }
                }
            }
            // Once the entry is gone, a later report from the wrapper finds nothing in
            // handleMessage, so no callback is delivered.
            tasks.remove(callable);
        }
    }

    /**
     * 取消一组线程
     */
    public synchronized void cancelGroup(String groupName, boolean mayInterruptIfRunning) {
        // Empty names return here, so ungrouped tasks can't be cancelled as a group.
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo groupInfo = groups.get(groupName);
        if (groupInfo != null) {
            // Queued tasks were never submitted, so they are only marked and dropped.
            while (groupInfo.waitingQueue.size() > 0) {
                TaskInfo task = groupInfo.waitingQueue.poll();
                task.cancelled = true;
                tasks.remove(task.callableWrapper.callable);
            }
            // Walks backwards so that remove(i) only shifts entries already visited.
            for (int i = groupInfo.runningList.size() - 1; i >= 0; i--) {
                TaskInfo task = groupInfo.runningList.get(i);
                task.cancelled = true;
                if (mayInterruptIfRunning) {
                    if (task.future != null) {
                        task.future.cancel(true);
                    }
                } else {
                    // Without interruption, a task whose cancel fails keeps its tasks entry until
                    // handleMessage removes it. Its callback is skipped because cancelled is
                    // already set.
                    if (task.future != null && !task.future.cancel(false)) {
                        continue;
                    }
                }
                tasks.remove(task.callableWrapper.callable);
                groupInfo.runningList.remove(i);
            }
            // Removing the group also discards its pause flag and limit, so a later task with this
            // name starts in a fresh, unlimited, unpaused group.
            groups.remove(groupName);
        }
    }

    /**
     * 暂停一组线程
     */
    public synchronized void pauseGroup(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo groupInfo = groups.get(groupName);
        // A missing group is created already paused, so tasks added to it later wait until
        // resumeGroup.
        if (groupInfo != null) {
            groupInfo.paused = true;
        } else {
            groupInfo = new GroupInfo();
            groupInfo.paused = true;
            groups.put(groupName, groupInfo);
        }
    }

    /**
     * 重启一组线程
     */
    public synchronized void resumeGroup(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo groupinfo = groups.get(groupName);
        if (groupinfo != null) {
            // The iterator only guards the loop. Each pass polls the highest-priority task and
            // stops once the running count reaches the limit or the queue empties. Example: with
            // limit 2, one running task and three waiting, one task starts and two stay queued.
            groupinfo.paused = false;
            Iterator<TaskInfo> iterator = groupinfo.waitingQueue.iterator();
            while (iterator.hasNext()) {
                if (groupinfo.runningList.size() < groupinfo.maxConcurrents && groupinfo.waitingQueue.size() > 0) {
                    // poll() already takes the task out of the waiting queue
                    TaskInfo task = groupinfo.waitingQueue.poll();

                    if (frozen && !canRunInBackground(task.mName)) {

                    } else {
                        task.future = executor.submit(task.callableWrapper);
                        groupinfo.runningList.add(task);
                    }

                } else {
                    break;
                }
            }
        }
    }

    /**
     * 设置一组线程并发数
     */
    public synchronized void setGroupConcurrents(String groupName, int concurrents) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo groupinfo = groups.get(groupName);
        // A missing group is created with this limit so that it applies to tasks added later. The
        // limit is checked only when starting tasks, so lowering it stops no running task, and a
        // value of zero or less keeps every new task of the group waiting.
        if (groupinfo != null) {
            groupinfo.maxConcurrents = concurrents;
        } else {
            groupinfo = new GroupInfo();
            groupinfo.maxConcurrents = concurrents;
            groups.put(groupName, groupinfo);
        }
    }

    /**
     * Runs on the main thread. Message 1 turns frozen on. Any other message either reports a
     * finished task, when obj holds its CallableWrapper, or carries no object, when
     * setFrozen(false) sent it. In both cases every group's waiting queue is rescanned afterwards.
     * The lock is taken because pool threads read tasks under the same monitor.
     */
    @Override
    public boolean handleMessage(Message msg) {
        synchronized (this) {
            if (msg.what == 1) {//log freeze
                frozen = true;
            } else {


                // The message from setFrozen(false) has no object, so only the rescan below runs
                // for it.
                CallableWrapper callableWrapper = (CallableWrapper) msg.obj;

                if (callableWrapper != null) {
                    TaskInfo task = tasks.get(callableWrapper.callable);
                    if (task != null) {
                        Handler.Callback callback;

                        // Cancelled tasks and tasks without a callback get no result message, but
                        // their bookkeeping is still removed below.
                        if (!task.cancelled && (callback = task.callback) != null) {
                            // Each result goes through a new main-thread Handler wrapping the
                            // caller's callback. The callback therefore runs in a later main-loop
                            // turn, outside this lock.
                            Handler next = new Handler(Looper.getMainLooper(), new TaskRunner.CallbackWrapper(callback));
                            Message resultMessage = Message.obtain();

                            try {
                                // The wrapper posts its message just before returning, so get()
                                // may block briefly until call() returns.
                                Object result = task.future.get();
                                resultMessage.obj = result;
                                // A Throwable result is delivered as null. On InterruptedException
                                // or ExecutionException the message is still sent, with obj left
                                // null.
                                if (result instanceof Throwable) {
                                    resultMessage.obj = null;
                                }
                            } catch (InterruptedException e) {
                                DoraemonLog.w("TaskRunner", "future get result failed:" + e.getMessage());
                            } catch (ExecutionException e) {
                                DoraemonLog.w("TaskRunner", "future get result failed:" + e.getMessage());
                            }
                            next.sendMessage(resultMessage);
                        }
                        tasks.remove(callableWrapper.callable);
                        if (!TextUtils.isEmpty(task.groupName)) {
                            GroupInfo groupinfo = groups.get(task.groupName);
                            if (groupinfo != null) {
                                groupinfo.runningList.remove(task);
                            }
                        } else {
                            GroupInfo groupinfo = groups.get("NonGroup");
                            if (groupinfo != null) {
                                groupinfo.runningList.remove(task);
                            }
                        }
                    } else {
                        DoraemonLog.i("TaskRunner", new StringBuilder().append("An removed task has finished").append(task != null ? " is cancelled? " + task.cancelled : "").toString());
                    }
                }

                // Every group is rescanned after each message, not only the finished task's group,
                // so tasks held back by a limit in any group get another chance.
                Iterator entryIterator = this.groups.entrySet().iterator();

                String groupName;
                while (entryIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) entryIterator.next();
                    groupName = (String) entry.getKey();

                    GroupInfo groupinfo = (GroupInfo) entry.getValue();
                    Iterator iterator = groupinfo.waitingQueue.iterator();

                    // All queued ungrouped tasks start, with no limit or pause check.
                    if ("NonGroup".equals(groupName)) {
                        while (iterator.hasNext()) {
                            TaskInfo toRun = (TaskInfo) iterator.next();
                            if (frozen && !canRunInBackground(toRun.mName)) {

                            } else {
                                // PriorityQueue's iterator does not promise priority order, so
                                // tasks started here may not come in the order poll would give.
                                toRun.future = executor.submit(toRun.callableWrapper);
                                iterator.remove();
                                groupinfo.waitingQueue.remove(toRun);
                                groupinfo.runningList.add(toRun);
                            }
                        }
                    } else {
                        // Stops once the group reaches its limit or is paused, leaving the rest
                        // queued for the next message.
                        while (iterator.hasNext() && groupinfo.runningList.size() < groupinfo.maxConcurrents
                                && !groupinfo.paused) {
                            TaskInfo toRun = (TaskInfo) iterator.next();

                            if (frozen && !canRunInBackground(toRun.mName)) {

                            } else {
                                toRun.future = executor.submit(toRun.callableWrapper);
                                iterator.remove();
                                groupinfo.waitingQueue.remove(toRun);
                                groupinfo.runningList.add(toRun);
                            }
                        }
                    }
                }
            }


            return true;
        }
    }

    /**
     * Per-task record created by addTask. future stays null while the task is only queued, and
     * cancelTask relies on that to tell running tasks from waiting ones.
     */
    class TaskInfo {
        public String mName;
        private Priority priority;
        private CallableWrapper callableWrapper;
        private Handler.Callback callback;
        private String groupName;
        private Future<?> future;
        private boolean cancelled;
    }

    /**
     * maxConcurrents of Integer.MAX_VALUE means no limit. waitingQueue polls in
     * TaskPriorityComparator order, and runningList holds submitted tasks until completion or
     * cancel.
     */
    class GroupInfo {
        public int maxConcurrents = Integer.MAX_VALUE;
        public boolean paused = false;
        public Queue<TaskInfo> waitingQueue = new PriorityQueue(5, new TaskPriorityComparator());
        public List<TaskInfo> runningList = new ArrayList();

        GroupInfo() {
        }
    }


    /**
     * Created in the constructor and shared by all groups. Group limits are enforced by this
     * class, not by the pool.
     */
    private ScheduledExecutorService executor;

    /**
     * 按优先级排序，优先级高的排在前面
     */
    class TaskPriorityComparator implements Comparator<TaskInfo> {
        @Override
        public int compare(TaskInfo lhs, TaskInfo rhs) {
            return comparePriority(lhs, rhs);
        }

        /**
         * Negating compareTo puts the greater priority first: if lhs.priority compares above
         * rhs.priority, the result is negative and lhs polls first. A null priority sorts ahead of
         * any non-null one, and two nulls tie.
         */
        public int comparePriority(TaskInfo lhs, TaskInfo rhs) {
            if ((lhs.priority == null) && (rhs.priority == null))
                return 0;
            if (lhs.priority == null)
                return -1;
            if (rhs.priority == null)
                return 1;
            return lhs.priority.compareTo(rhs.priority) * -1;
        }
    }


    /**
     * Turns a Runnable into a Callable that returns a fixed result; TaskThread passes null.
     * getTask lets monitors see the original Runnable rather than this adapter.
     */
    public static final class RunnableAdapter<T> implements Callable<T> {
        final Runnable task;
        final T result;

        RunnableAdapter(Runnable task, T result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public T call() {
            task.run();
            return result;
        }

        public Runnable getTask() {
            return task;
        }
    }

    /**
     * Forwards the result message to the caller's callback on the main thread.
     */
    class CallbackWrapper implements Handler.Callback {
        private Handler.Callback callback;

        public CallbackWrapper(Handler.Callback cb) {
            this.callback = cb;
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = this.callback.handleMessage(msg);
            return result;
        }
    }

    /**
     * Runs on a pool thread. Monitors get the before and after events around the call, and the
     * after event fires even when the call throws. On API 18 and above the call sits inside a
     * systrace section named after the task. Any Throwable is printed and swallowed, so the future
     * completes normally. The wrapper then posts itself to mainHandler so that handleMessage can
     * finish the task.
     */
    class CallableWrapper implements Callable<Object> {
        private Callable<?> callable;

        public CallableWrapper(Callable<?> callable) {
            this.callable = callable;
        }

        @Override
        public Object call() throws Exception {
            Object result = null;
            try {
                if (callable == null) {
                    return null;
                } else {
                    TaskInfo task;
                    // Reads the map under the same lock as the rest of the class, because this
                    // runs off the main thread.
                    synchronized (TaskRunner.this) {
                        task = tasks.get(callable);
                    }
                    // 2: before execution
                    notifyMonitors(callable, task.groupName, 2);
                    try {
                        if (Build.VERSION.SDK_INT >= 18) {
                            try {
                                Trace.beginSection(task.mName);
                                result = callable.call();
                            } finally {
                                Trace.endSection();
                            }
                        } else {
                            result = callable.call();
                        }
                    } finally {
                        // 3: after execution, also when the task throws
                        notifyMonitors(callable, task.groupName, 3);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // This message is how handleMessage learns the task finished. obj is the wrapper,
            // whose callable is the key into tasks.
            Message msg = Message.obtain();
            msg.obj = this;
            mainHandler.sendMessage(msg);
            return result;
        }
    }

    /**
     * type: 1 task added, 2 before execution, 3 after execution
     */
    private void notifyMonitors(Callable callable, String groupName, int type) {
        // Walks backwards so that removing a cancelled monitor by index skips none; cancelled
        // monitors are dropped lazily here. A RunnableAdapter is unwrapped so monitors receive the
        // Runnable the caller passed.
        ThreadMonitorTask monitor;
        for (int i = monitors.size() - 1; i >= 0; i--) {
            monitor = monitors.get(i);
            if (monitor.isCancel()) {
                monitors.remove(i);
            } else if (type == 2) {
                if (callable instanceof TaskRunner.RunnableAdapter<?>) {
                    monitor.onBeforeThreadExecute(((RunnableAdapter<?>) callable).getTask(), groupName);
                } else {
                    monitor.onBeforeThreadExecute(callable, groupName);
                }
            } else if (type == 3) {
                if (callable instanceof TaskRunner.RunnableAdapter<?>) {
                    monitor.onAfterThreadExecute(((RunnableAdapter<?>) callable).getTask(), groupName);
                } else {
                    monitor.onAfterThreadExecute(callable, groupName);
                }
            } else if (type == 1) {
                if (callable instanceof TaskRunner.RunnableAdapter<?>) {
                    monitor.onThreadStart(((RunnableAdapter<?>) callable).getTask(), groupName);
                } else {
                    monitor.onThreadStart(callable, groupName);
                }
            }
        }
    }

    /**
     * Listeners registered by passing a ThreadMonitorTask to addTask. The list is read from pool
     * threads and written under the lock.
     */
    private List<ThreadMonitorTask> monitors;

    /**
     * 是否锁定线程池，即锁定锁定之后处于background的线程除去历史队列的线程，
     * 其它进入线程池的线程都不执行  true:线程池锁定 false:线程池解锁
     */
    public synchronized void setFrozen(boolean freezed) {
        // Freezing is delayed: message 1 is posted 60000 ms later, and removeMessages drops any
        // pending one, so repeated calls restart the delay. Unfreezing cancels a pending freeze,
        // clears the flag at once and posts an empty message so that handleMessage starts queued
        // tasks.
        if (freezed) {
            Message msg = Message.obtain();
            msg.what = 1;
            mainHandler.removeMessages(1);
            mainHandler.sendMessageDelayed(msg, 60000);
        } else {
            mainHandler.removeMessages(1);
            Message msg = Message.obtain();
            mainHandler.sendMessage(msg);
            frozen = freezed;
        }
    }

    /**
     * 判断此类是否可以在后台运行
     */
    private boolean canRunInBackground(String className) {
        // Returns true for every name, so frozen never holds back or rejects a task.
        return true;
    }

    /**
     * Appends one record to crash.log: a timestamp, a tab, the task name, then the current
     * thread's stack frames concatenated and a newline. The file lives under the external storage
     * root when that storage is mounted. I/O errors are printed and ignored.
     */
    private synchronized void dumpCrashLog(String className) {
        String crash_path = "";
        String crash_log_name = "/files/doraemon/crash.log";
        SimpleDateFormat logSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File log;
        String storageState = Environment.getExternalStorageState();
        if (storageState != null && storageState.equals(Environment.MEDIA_MOUNTED)) {
            crash_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        log = new File(crash_path, crash_log_name);

        FileOutputStream mWriter = null;
        FileChannel writerChannel = null;
        try {
            mWriter = new FileOutputStream(log, true);
            writerChannel = mWriter.getChannel();
            StringBuilder sb = new StringBuilder(logSdf.format(new Date()));
            sb.append("\t").append(className).append("\n");
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement ele : stElements) {
                sb.append(ele.toString());
            }
            sb.append("\n");
            byte[] bytes = sb.toString().getBytes();
            ByteBuffer bb = ByteBuffer.allocate(bytes.length);
            ((Buffer) bb).clear();
            bb.put(bytes);
            ((Buffer) bb).flip();
            // FileChannel.write may write fewer bytes than remain, so this loops until the buffer
            // is drained.
            while (bb.hasRemaining()) {
                writerChannel.write(bb);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (mWriter != null) {
                    mWriter.close();
                }
                if (writerChannel != null) {
                    writerChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/**
 * Pattern.matches requires the whole name to match. cpu0 through cpu9 count, while cpufreq,
 * cpuidle and two-digit names such as cpu10 do not.
 */
class CpuDirFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        // Check if filename is "cpu", followed by a single digit number
        if (Pattern.matches("cpu[0-9]", pathname.getName())) {
            // Return true if it is CPU of digit
            return true;
        }
        // Return false otherwise
        return false;
    }
}
