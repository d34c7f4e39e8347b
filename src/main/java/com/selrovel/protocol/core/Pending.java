/*
 * Queues outgoing messages for one connection, gating them on connection and authentication state.
 * Responses go straight to the polling queue. Requests go to polling when allowed, and otherwise
 * to noConnectedWaiting or noAuthWaiting, which onConnected and onAuthed drain into polling. A
 * consumer takes messages with poll, and wakeup injects a sentinel that poll turns into null,
 * letting the consumer return early. Each flag is volatile and is rechecked under its lock, and
 * the drain sets the flag under that same lock. A message added while the state flips therefore
 * ends up either in polling or in a list that the drain empties.
 */
package com.selrovel.protocol.core;

import app.auth.Logger;
import app.auth.LoggerRegistry;
import app.auth.MessageAttrs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Pending {

    /**
     * A sentinel compared by identity in poll; it is never returned to callers.
     */
    private static final Message SIGNAL = Request.newRequest("");

    private volatile boolean connected = false;
    public volatile boolean authed = false;
    Logger logger = LoggerRegistry.getLogger();
    final ReentrantLock noConnectedLock = new ReentrantLock();
    final ReentrantLock noAuthedLock = new ReentrantLock();
    private BlockingQueue<Message> polling = new LinkedBlockingQueue<Message>();
    private List<Message> noAuthWaiting = new ArrayList<Message>();
    private List<Message> noConnectedWaiting = new ArrayList<Message>();
    /**
     * URL prefixes that skip the auth gate. They are seeded in the constructor, and setNoAuthUris
     * can only add to them.
     */
    private Set<String> noAuthUris = new HashSet<String>();
    final String vhost;

    public Pending(String vhost) {
        this.vhost = vhost;
        noAuthUris.add("/!");
        noAuthUris.add("/reg");
        noAuthUris.add("/auth");
        noAuthUris.add("/subscribe");
        //do not need auth
        noAuthUris.add("/r/LwpLog");
    }

    public void setNoAuthUris(List<String> noAuthUris) {
        if (noAuthUris != null) {
            this.noAuthUris.addAll(noAuthUris);
        }
    }

    public void clear() {
        polling.clear();
        noAuthedLock.lock();
        try {
            noAuthWaiting.clear();
        } finally {
            noAuthedLock.unlock();
        }
        noConnectedLock.lock();
        try {
            noConnectedWaiting.clear();
        } finally {
            noConnectedLock.unlock();
        }
    }

    /**
     * Because of the short-circuiting ||, sendAfterAuth and its vhost side effect run only while
     * not authed. A request that needs auth and is authed still waits in noConnectedWaiting while
     * disconnected.
     */
    public void add(Message message) {
        if (message instanceof Response) {
            polling.add(message);
        } else if (authed || !sendAfterAuth(message)) {
            //1.authed
            //2.not authed but not sendAfterAuth
            if (connected) {
                logger.info(String.format("[Pending] put in polling %s %s", message.startline, message.getId()));
                polling.add(message);
            } else {
                //not connected
                //double lock
                try {
                    noConnectedLock.lock();
                    // This is a recheck under the lock: onConnected sets the flag and drains
                    // inside this lock, so a message seen as disconnected before locking goes
                    // straight to polling if the state flipped meanwhile.
                    if (connected) {
                        //concurrent connected
                        logger.info(String.format("[Pending] concurrent connect put %s %s", message.startline, message.getId()));
                        polling.add(message);
                    } else {
                        //still not connected
                        logger.info(String.format("[Pending] put in noConnectedWaiting %s %s", message.startline, message.getId()));
                        noConnectedWaiting.add(message);
                    }
                } finally {
                    noConnectedLock.unlock();
                }
            }

        } else {
            //not authed and sendAfterAuth
            //double lock
            try {
                noAuthedLock.lock();
                // The same recheck applies to auth, pairing with onAuthed, which flips authed and
                // drains while holding noAuthedLock.
                if (authed) {
                    //concurrent authed
                    logger.info(String.format("[Pending] concurrent auth put %s %s", message.startline, message.getId()));
                    polling.add(message);
                } else {
                    //noAuthed
                    logger.info(String.format("[Pending] put in noAuthWaiting %s %s", message.startline, message.getId()));
                    noAuthWaiting.add(message);
                }
            } finally {
                noAuthedLock.unlock();
            }
        }
    }

    /**
     * Returns null on timeout, on the wakeup sentinel, or on interruption.
     */
    public Message poll(long ms) {
        try {
            Message m = polling.poll(ms, TimeUnit.MILLISECONDS);
            return m == SIGNAL ? null : m;
        } catch (InterruptedException e) {
            return null;
        }
    }

    public boolean remove(Message message) {
        boolean removed = polling.remove(message);
        noAuthedLock.lock();
        try {
            // The result is true if any of the three collections held the message.
            removed |= noAuthWaiting.remove(message);
        } finally {
            noAuthedLock.unlock();
        }
        noConnectedLock.lock();
        try {
            removed |= noConnectedWaiting.remove(message);
        } finally {
            noConnectedLock.unlock();
        }
        return removed;
    }

    public boolean isEmpty() {
        // The waiting lists are read without their locks here, and a pending sentinel counts as
        // non-empty.
        return noAuthWaiting.isEmpty() && polling.isEmpty() && noConnectedWaiting.isEmpty();
    }

    public void onAuthed() {
        try {
            noAuthedLock.lock();
            authed = true;
            // These messages move to polling regardless of the connected flag.
            for (Message message : noAuthWaiting) {
                logger.info(String.format("[Pending] auth put polling %s %s", message.startline, message.getId()));
                polling.add(message);
            }
            noAuthWaiting.clear();
        } finally {
            noAuthedLock.unlock();
        }
    }

    public void noAuthed() {
        // Only the flag changes; messages already in polling stay there, and new requests that
        // need auth are held from now on.
        authed = false;
    }

    public void onConnected() {
        try {
            noConnectedLock.lock();
            connected = true;
            for (Message message : noConnectedWaiting) {
                logger.info(String.format("[Pending] connected put polling %s %s", message.startline, message.getId()));
                polling.add(message);
            }
            noConnectedWaiting.clear();
        } finally {
            noConnectedLock.unlock();
        }
    }

    public void onDisconnect() {
        // Only the flag changes; queued messages remain in polling.
        connected = false;
    }

    public void wakeup() {
        // The sentinel is added only when the queue looks empty, so repeated calls on an idle
        // queue do not stack sentinels.
        if (polling.isEmpty()) {
            polling.add(SIGNAL);
        }
    }

    /**
     * A request needs auth unless it has the noAuth attribute or its URL starts with a listed
     * prefix, so /subscribe?topics=x matches /subscribe. Exempt requests also get a vhost header
     * when they have none and vhost is non-null.
     */
    public boolean sendAfterAuth(Message message) {
        if (message instanceof Response) {
            return false;
        }
        Request request = (Request) message;
        if (request.hasAttr(MessageAttrs.noAuth)) {
            return false;
        }

        String topic = request.url();
        for (String uri : noAuthUris) {
            if (topic.startsWith(uri)) {
                //no auth needed
                //like /subscribe?topics=xxx when uri prefix is /subscribe
                if (!request.contains("vhost") && vhost != null) {
                    request.set("vhost", vhost);
                }
                return false;
            }
        }
        return true;
    }
}
