/*
 * Leaves the queue to subclasses through post, postDelayed and remove, and builds one-shot and
 * repeating runs on top of them. Tasks are IoTask objects whose stopped flag is polled between
 * runs, so stop takes effect at the next check and does not interrupt a run. Repeating queue runs
 * go through runTask, which skips stopped tasks, logs exceptions and reports slow runs.
 */
package app.auth;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs IoTasks either on their own thread (ownThread) or through the subclass's post and
 * postDelayed queue.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class IoExecutor {
    /**
     * Shared with subclasses; used for task errors and slow-run notices.
     */
    protected Logger logger = LoggerRegistry.getLogger();
    /**
     * Each scheduler that schedule creates for an ownThread task is added here.
     */
    private List<ExecutorService> executors = new ArrayList<ExecutorService>();

    /**
     * One-shot run. With ownThread, each call creates a new thread named after the task, and
     * every Throwable from it is swallowed. Otherwise the task goes to the subclass queue.
     */
    public void execute(final IoTask task) {
        if (task.ownThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The delay is slept once on the new thread before the single run; execute
                        // does not use firstDelay.
                        if (task.delay > 0)
                            Thread.sleep(task.delay);
                        task.run();
                    } catch (final Throwable ex) {
                    }
                }
            }, task.name).start();
        } else {
            // The task itself goes to post or postDelayed without the runTask wrapper, so stopped
            // is not checked and errors are not logged here.
            if (task.delay > 0)
                postDelayed(task, task.delay);
            else
                post(task);
        }
    }

    /**
     * Repeats the task until stop(). A ownThread task gets its own single-thread scheduler,
     * which shuts down on the first run after stopped is seen. Other tasks reschedule themselves
     * on the subclass queue.
     */
    public void schedule(final IoTask task) {
        if (task.ownThread) {
            // Each call makes a new single-thread scheduler, so every ownThread repeating task
            // runs alone on a thread named after it.
            final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName(task.name);
                    return thread;
                }
            });
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (task.stopped) {
                        service.shutdown();
                    } else {
                        try {
                            task.run();
                        } catch (final Exception e) {
                            IoExecutor.this.logger.errorWithCause("[IO] " + task.name + " error", e);
                        }
                        // The next run is scheduled only after this one ends, so runs are spaced
                        // by delay plus run time; with delay 0 the task is resubmitted at once and
                        // runs back to back.
                        if (task.delay > 0)
                            service.schedule(this, task.delay, TimeUnit.MILLISECONDS);
                        else
                            service.submit(this);
                    }
                }
            };
            // The first run waits delay, not firstDelay.
            if (task.delay > 0)
                service.schedule(runnable, task.delay, TimeUnit.MILLISECONDS);
            else
                service.submit(runnable);
            executors.add(service);
        } else {
            if (task.delay > 0) {
                // First run after firstDelay, then each run delay after the previous one ends.
                // Example: delay 1000 and firstDelay 200 run at about 200 ms, then about 1000 ms
                // after each run finishes.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runTask(task);
                        // After stop, at most one more queued visit happens: runTask skips the run
                        // and nothing is reposted.
                        if (!task.isStopped())
                            postDelayed(this, task.delay);
                    }
                }, task.firstDelay);
            } else {
                // With no delay the wrapper reposts itself right after each run, so the task
                // repeats continuously, interleaved with other posts on the same queue.
                post(new Runnable() {
                    @Override
                    public void run() {
                        runTask(task);
                        if (!task.isStopped())
                            post(this);
                    }
                });
            }
        }
    }

    /**
     * Runs the task unless stopped, logs any Exception with the task name, and times the run.
     */
    private void runTask(IoTask task) {
        if (!task.stopped) {
            long start = System.currentTimeMillis();
            try {
                task.run();
            } catch (Exception e) {
                logger.errorWithCause("[IO] " + task.name + " error", e);
            }
            long used = System.currentTimeMillis() - start;
            // The threshold is measured against delay: with delay 1000 a 1400 ms run gives 400 and
            // is logged, while with delay 0 any run over 300 ms is logged.
            if (used - task.delay > 300)
                logger.info(String.format("[IO] task %s used %s", task.name, used));
        }
    }

    /**
     * Runs the Runnable on the subclass's queue as soon as the queue allows.
     */
    protected abstract void post(Runnable runnable);

    /**
     * Runs the Runnable on the queue after delayMS milliseconds.
     */
    protected abstract void postDelayed(Runnable runnable, long delayMS);

    /**
     * Cancels pending entries of this Runnable; schedule posts wrapper Runnables rather than the
     * task, so passing the task does not match them.
     */
    public abstract void remove(Runnable runnable);


    /**
     * delay and firstDelay are in milliseconds. The (name, delay) and (name, delay, ownThread)
     * forms use delay as firstDelay too.
     */
    public static abstract class IoTask implements Runnable {
        public String name;
        public long delay;
        public long firstDelay;
        public boolean ownThread;
        /**
         * Polled before each repeat; setting it does not interrupt a run that has already started.
         */
        public boolean stopped = false;

        /**
         * Leaves delay and firstDelay at 0 and ownThread false, so execute posts the task at once.
         */
        protected IoTask(String name) {
            this.name = name;
        }

        protected IoTask(String name, long delay, long firstDelay, boolean ownThread) {
            this.name = name;
            this.delay = delay;
            this.firstDelay = firstDelay;
            this.ownThread = ownThread;
        }

        protected IoTask(String name, long delay) {
            this(name, delay, delay, false);
        }

        protected IoTask(String name, long delay, long firstDelay) {
            this(name, delay, firstDelay, false);
        }

        public IoTask(String name, long delay, boolean ownThread) {
            this(name, delay, delay, ownThread);
        }

        /**
         * Only sets the flag; the executor acts on it at its next check.
         */
        public void stop() {
            stopped = true;
        }

        public boolean isStopped() {
            return stopped;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "name='" + name + '\'' +
                    ", delay=" + delay +
                    ", ownThread=" + ownThread +
                    ", stop=" + stopped +
                    '}';
        }
    }
}
