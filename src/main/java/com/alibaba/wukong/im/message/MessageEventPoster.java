/*
 * Fans out message add, remove and change events to two kinds of receivers. Registered
 * MessageListener callbacks are handed to CallbackUtils.runOnUiThread, while the injected
 * EventPoster gets the same list under an action string. Each event has a single-message form that
 * wraps its argument in a one-element list, and a list form that drops null or empty lists, so
 * receivers always get a non-empty list. The listener list is shared by all six notify methods and
 * can change while callbacks run.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;

import com.alibaba.wukong.im.base.EventPoster;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageEventPoster {

    /**
     * Set by field injection after construction, so notify calls must come after injection.
     */
    @Inject
    protected EventPoster mEventPoster;
    /**
     * Copy-on-write, so adding or removing from any thread doesn't disturb a loop already
     * iterating its snapshot. Nulls are ignored, but duplicates are kept and fire once per entry.
     */
    private List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    @Inject
    public MessageEventPoster() {}

    public void addListener(MessageListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(MessageListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void notifyMessageAdded(final Message message) {
        if (message != null) {
            final ArrayList<Message> list = wrapInList(message);
            // The listener list is read when the runnable runs, not now, so listeners added or
            // removed in between are affected.
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onAdded(list);
                    }
                }
            });
            // Called on the caller's thread right after scheduling, so EventPoster receivers may
            // see the event before the listeners do. Both get the same list object.
            mEventPoster.post("com.alibaba.wukong.MESSAGE_ADD", list);
        }
    }

    public void notifyMessagesAdded(final ArrayList<Message> list) {
        // The caller's list is passed on as is, so changing it after this call also changes what
        // the deferred listeners read.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onAdded(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.MESSAGE_ADD", list);
        }
    }

    public void notifyMessageRemoved(final Message message) {
        if (message != null) {
            final ArrayList<Message> list = wrapInList(message);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onRemoved(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.MESSAGE_DELETED", list);
        }
    }

    public void notifyMessagesRemoved(final ArrayList<Message> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onRemoved(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.MESSAGE_DELETED", list);
        }
    }

    public void notifyMessageChanged(final Message message) {
        if (message != null) {
            final ArrayList<Message> list = wrapInList(message);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.MESSAGE_UPDATED", list);
        }
    }

    public void notifyMessagesChanged(final ArrayList<Message> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.MESSAGE_UPDATED", list);
        }
    }

    /**
     * Makes a new one-element list for each event; a single message m becomes [m].
     */
    private ArrayList<Message> wrapInList(Message message) {
        ArrayList<Message> list = new ArrayList<Message>();
        list.add(message);
        return list;
    }
}
