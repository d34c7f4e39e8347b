package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * A task that is also its own completion callback: Thread.start(ProgressCallable) runs call() on
 * the pool and hands the result to handleMessage on the main thread (the result in msg.obj).
 */
public abstract class ProgressCallable<T> implements Callable<T>, Handler.Callback {
}
