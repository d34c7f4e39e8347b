/*
 * Static helpers that write and upload log entries through the trace artifact fetched from
 * Doraemon, grouping entries under the current user's uid taken from the static IMContext.
 * logInfo, logInfoWithId and logError each open a trace with beginTrace, write one line, and close
 * it through endTrace in a finally block. sIMContext has to be set by static injection before any
 * of these methods runs.
 */
package com.alibaba.wukong.im.trace;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.Trace;

import image.LogUploader;
import com.alibaba.wukong.im.context.IMContext;

import java.util.Date;

import javax.inject.Inject;

public class TraceUtil {

    @Inject
    protected static IMContext sIMContext;

    public static Trace beginTrace(String name) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.addTrace2Group(sIMContext.getUid() + "");
        trace.startTrace(name);
        return trace;
    }

    public static void logInfoWithId(String id, String name, String log) {
        Trace trace = null;
        // trace starts as null so that if beginTrace throws, endTrace in the finally block
        // receives null and does nothing.
        try {
            trace = beginTrace(name);
            trace.info(log, id);
        } finally {
            endTrace(trace);
        }
    }

    public static void uploadTrace(Date date, int level, String uid) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.addTrace2Group(sIMContext.getUid() + "");
        // Unlike the log methods, no trace is started or ended here; the uid argument goes to the
        // LogUploader, while the group name still comes from the context's uid.
        trace.upload(date, level, new LogUploader("wk", "1.1.1", uid));
    }

    public static void endTrace(Trace trace) {
        if (trace != null) {
            trace.endTrace();
        }
    }

    public static void logInfo(String name, String log) {
        Trace trace = null;
        try {
            trace = beginTrace(name);
            trace.info(log);
        } finally {
            endTrace(trace);
        }
    }

    public static void logError(String name, String log) {
        Trace trace = null;
        try {
            trace = beginTrace(name);
            trace.error(log);
        } finally {
            endTrace(trace);
        }
    }

}
