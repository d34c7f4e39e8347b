/*
 * Static entry point to the ConnectionManager that carries requests. Requests, logout and
 * disconnect go straight to it and are dropped while none is set. Network listeners added before
 * then are queued and handed over by setTransmission. The lock keeps a listener from being queued
 * after that hand-over has emptied the queue.
 */
package com.selrovel.protocol.android;

import app.auth.ConnectionManager;
import app.auth.PathRouter;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LWPAgent {

    private static ConnectionManager transmission;
    static final ReentrantLock lock = new ReentrantLock();
    static List<NetworkListener> listeners = new ArrayList<NetworkListener>();

    /**
     * Exceptions raised while adding the queued listeners are swallowed; the transmission stays
     * set.
     */
    public static void setTransmission(ConnectionManager t){
        lock.lock();
        try {
            transmission = t;
            if (!listeners.isEmpty()) {
                for (NetworkListener listener : listeners) {
                    t.addListener(listener);
                }
                listeners.clear();
            }
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }
    }

    public static void ask(Request r, Reply<Response> callback){
        if (transmission != null) {
            // The reply travels on the request itself; when no transmission is set, the callback
            // is never called.
            r.setReply(callback);
            transmission.send(r);
        }
    }

    /**
     * Takes the same path as ask.
     */
    public static void askOnce(Request r, Reply<Response> callback){
        if (transmission != null) {
            r.setReply(callback);
            transmission.send(r);
        }
    }

    /**
     * Routing goes through PathRouter and does not need a transmission.
     */
    public static void subscribe(String pathRegex, Receive<Request, Response> receive) {
        PathRouter.register(pathRegex, receive);
    }

    public static void logout() {
        if (transmission != null) {
            transmission.reset();
        }
    }

    public static void disConnect() {
        if (transmission != null) {
            transmission.closeAll(new IOException("active disconnect"));
        }
    }

    //通知状态
    public static void addNetworkListener(NetworkListener l) {
        lock.lock();
        try {
            if (transmission == null) {
                listeners.add(l);
            } else {
                transmission.addListener(l);
            }
        } finally {
            lock.unlock();
        }
    }
}
