/*
 * Delivers conversation events in two ways for every notification. Callbacks to registered
 * listeners are run on the UI thread through CallbackUtils.runOnUiThread. A named event carrying
 * the same list is also posted through EventPoster. ConversationListener instances hear about
 * additions and removals, and ConversationChangeListener instances hear about field changes.
 * Single-conversation methods wrap their argument in a one-element list, so every receiver always
 * gets a list. A null conversation or a null or empty list makes a method do nothing.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;

import com.alibaba.wukong.im.base.EventPoster;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a singleton, so listeners registered on it receive every notification sent through
 * that same instance.
 */
@Singleton
public class ConversationEventPoster {

    @Inject
    public ConversationEventPoster() {
    }

    /**
     * Receives every list also given to the UI-thread callbacks, under the event names
     * CONVERSATION_ADDED, CONVERSATION_DELETED or CONVERSATION_UPDATED.
     */
    @Inject
    protected EventPoster mEventPoster;

    /**
     * Copy-on-write lists, so listeners can be added or removed from any thread, also while a
     * notification runs over them. Duplicates are kept, so a listener added twice is called twice.
     */
    private List<ConversationChangeListener> changeListeners = new CopyOnWriteArrayList<ConversationChangeListener>();
    /**
     * Receives only additions and removals; field changes go to changeListeners.
     */
    private List<ConversationListener> listeners = new CopyOnWriteArrayList<ConversationListener>();

    /**
     * A null listener is ignored. There is no duplicate check, so adding the same listener twice
     * makes it fire twice.
     */
    public void addChangeListener(ConversationChangeListener listener) {
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    /**
     * Removes one occurrence, so a listener added twice stays registered once after a single
     * removal.
     */
    public void removeChangeListener(ConversationChangeListener listener) {
        if (listener != null) {
            changeListeners.remove(listener);
        }
    }

    /**
     * Same rules as addChangeListener: null is ignored and duplicates are kept.
     */
    public void addListener(ConversationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes one occurrence; a null listener is ignored.
     */
    public void removeListener(ConversationListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Wraps the conversation in a one-element list, so listeners and event receivers get the same
     * shape as from the batch overload.
     */
    public void notifyAdded(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            // The loop runs inside the runnable, so the listener set is read when the runnable
            // runs, not when notifyAdded is called. The copy-on-write list lets that iteration go
            // on while other threads add or remove listeners.
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationListener listener : listeners) {
                        listener.onAdded(list);
                    }
                }
            });
            // Posted from the calling thread, not inside the runnable. Every listener and the
            // event get the same list instance, so a change one receiver makes to it is seen by
            // the others.
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_ADDED", list);
        }
    }

    /**
     * Batch form of notifyAdded. It drops a null or empty list, so no listener is ever called with
     * an empty list.
     */
    public void notifyAdded(final ArrayList<Conversation> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationListener listener : listeners) {
                        listener.onAdded(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_ADDED", list);
        }
    }

    /**
     * Removals call onRemoved on the same listeners as additions and post the DELETED event name.
     */
    public void notifyRemoved(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationListener listener : listeners) {
                        listener.onRemoved(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_DELETED", list);
        }
    }

    /**
     * Batch removal, with the same null and empty checks as the batch add.
     */
    public void notifyRemoved(final ArrayList<Conversation> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationListener listener : listeners) {
                        listener.onRemoved(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_DELETED", list);
        }
    }

    /**
     * Field-change notifications call changeListeners and all post the same UPDATED event name. A
     * receiver of the event cannot tell from the name which field changed; only the listener
     * method tells that.
     */
    public void notifyTitleChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onTitleChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Same pattern as the title change, calling onIconChanged.
     */
    public void notifyIconChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onIconChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onStatusChanged for a single conversation; there is no batch form.
     */
    public void notifyStatusChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onStatusChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Single form of the latest-message notice. The batch overload below lets many conversations
     * go out in one callback and one event.
     */
    public void notifyLatestMessageChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onLatestMessageChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Sends the whole list in one call per listener and one UPDATED event, instead of one per
     * conversation.
     */
    public void notifyLatestMessageChanged(final ArrayList<Conversation> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onLatestMessageChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Single form of the unread-count notice; there is also a batch overload.
     */
    public void notifyUnreadCountChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onUnreadCountChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Batch unread-count notice. An empty list is dropped, so receivers never get an UPDATED event
     * with no conversations.
     */
    public void notifyUnreadCountChanged(final ArrayList<Conversation> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onUnreadCountChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onDraftChanged for one conversation.
     */
    public void notifyDraftChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onDraftChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onTagChanged for one conversation.
     */
    public void notifyTagChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onTagChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onExtensionChanged for one conversation.
     */
    public void notifyExtensionChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onExtensionChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onAtMeStatusChanged for one conversation.
     */
    public void notifyAtMeStatusChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onAtMeStatusChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onDescriptionChanged for one conversation.
     */
    public void notifyDescriptionChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onDescriptionChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onNotificationChanged for one conversation.
     */
    public void notifyNotificationChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onNotificationChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onTopChanged for one conversation.
     */
    public void notifyTopChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onTopChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Calls onMemberCountChanged for one conversation; like the other change notices it posts
     * UPDATED.
     */
    public void notifyMemberCountChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> list = toList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (ConversationChangeListener listener : changeListeners) {
                        listener.onMemberCountChanged(list);
                    }
                }
            });
            mEventPoster.post("com.alibaba.wukong.CONVERSATION_UPDATED", list);
        }
    }

    /**
     * Builds a new list on every call, so separate notifications never share a list even when they
     * carry the same conversation.
     */
    private ArrayList<Conversation> toList(Conversation conv) {
        ArrayList<Conversation> list = new ArrayList<Conversation>();
        list.add(conv);
        return list;
    }
}
