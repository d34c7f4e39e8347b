/*
 * Wraps one task in a Thread-style handle over the shared TaskRunner. The group name and priority
 * are collected first, then the first start call hands the task to addTask, and later start calls
 * are ignored. cancel and the group calls forward to TaskRunner using the stored callable or group
 * name.
 */
package image;

import android.os.Handler;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ProgressCallable;

import java.util.concurrent.Callable;

public class TaskThread implements com.alibaba.doraemon.threadpool.Thread {

    private Callable<?> task;
    /**
     * Set by the first start. It blocks further starts and locks in the group choice.
     */
    private boolean started = false;
    /**
     * Copied into the task record at start, so changing it afterwards does not reorder a queued
     * task.
     */
    private Priority priority = Priority.NORMAL;
    private String groupName = null;


    @Override
    public void start(Runnable task) {
        if(!started){
            // Runnables are adapted to return null and no callback is given, so nothing is
            // reported back on completion.
            this.task = new TaskRunner.RunnableAdapter(task,null);
            TaskRunner.getInstance().addTask(getTaskName(task), this.task, null, groupName, priority);
            started = true;
        }
    }

    @Override
    public void start(String name, Runnable task) {
        if (!started) {
            this.task = new TaskRunner.RunnableAdapter(task, null);
            TaskRunner.getInstance().addTask(name, this.task, null, groupName, priority);
            started = true;
        }
    }

    @Override
    public void start(Callable<?> task, Handler.Callback callback) {
        if (!started) {
            this.task = task;
            TaskRunner.getInstance().addTask(getTaskName(task), task, callback, groupName, priority);
            started = true;
        }
    }

    @Override
    public void start(String name, Callable<?> task, Handler.Callback callback) {
        if (!started) {
            this.task = task;
            TaskRunner.getInstance().addTask(name, task, callback, groupName, priority);
            started = true;
        }
    }

    @Override
    public void start(ProgressCallable<?> task) {
        if(!started){
            this.task = task;
            // A ProgressCallable is passed as both the task and its own result callback, and is
            // named by its class.
            TaskRunner.getInstance().addTask(task.getClass().getName(), task, task, groupName, priority);
            started = true;
        }
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        // Before any start, task is null and TaskRunner finds nothing to cancel.
        TaskRunner.getInstance().cancelTask(task, mayInterruptIfRunning);
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void addThread2Group(String groupName) {
        // Ignored after start, because TaskRunner has already placed the task.
        if(!started){
            this.groupName = groupName;
        }
    }

    @Override
    public void removeThreadFromGroup(String groupName) {
        if(!started){
            this.groupName = null;
        }
    }


    @Override
    public void cancelGroupThread(boolean mayInterruptIfRunning) {
        // With no group set the name is null and TaskRunner returns without acting. The same holds
        // for the pause, resume and concurrency calls.
        TaskRunner.getInstance().cancelGroup(groupName, mayInterruptIfRunning);
    }

    @Override
    public void pauseGroupThread() {
        TaskRunner.getInstance().pauseGroup(groupName);
    }

    @Override
    public void resumeGroupThread() {
        TaskRunner.getInstance().resumeGroup(groupName);
    }

    @Override
    public void setGroupConcurrents(int concurrents) {
        TaskRunner.getInstance().setGroupConcurrents(groupName, concurrents);
    }

    @Override
    public boolean isCancelled() {
        return TaskRunner.getInstance().isCancelled(task);
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    /**
     * A toString that starts with "Trace" and splits on ":" into exactly two parts names the task
     * by its second part, so "Trace:upload" gives "upload". Anything else falls back to the class
     * name.
     */
    private String getTaskName(Runnable runnable){
        String toStr = runnable.toString();
        if (toStr != null && toStr.startsWith("Trace")){
           String[] names = toStr.split(":");
            if (names != null && names.length == 2){
                return names[1];
            }
        }
        return runnable.getClass().getName();
    }

    private String getTaskName(Callable<?> callable){
        String toStr = callable.toString();
        if (toStr != null && toStr.startsWith("Trace")){
            String[] names = toStr.split(":");
            if (names != null && names.length == 2){
                return names[1];
            }
        }
        return callable.getClass().getName();
    }
}
