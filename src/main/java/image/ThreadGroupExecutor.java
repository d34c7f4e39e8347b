/*
 * Executor that hands each command to the Doraemon "THREAD" artifact under the group
 * "wk_thread_group". The constructor sets that group up with setGroupConcurrents(2).
 */
package image;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;

import java.util.concurrent.Executor;

public class ThreadGroupExecutor implements Executor {

    public ThreadGroupExecutor(){
        com.alibaba.doraemon.threadpool.Thread queueThread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        queueThread.addThread2Group("wk_thread_group");
        queueThread.setGroupConcurrents(2);
    }

    @Override
    public void execute(final Runnable command) {
        // The group and IMMEDIATE priority are set on every call just before start, so each
        // command is submitted with them.
        com.alibaba.doraemon.threadpool.Thread queueThread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        queueThread.addThread2Group("wk_thread_group");
        queueThread.setPriority(Priority.IMMEDIATE);
        queueThread.start(command);
    }
}
