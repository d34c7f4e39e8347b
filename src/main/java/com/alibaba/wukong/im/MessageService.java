package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

/**
 * Message service
 */
public interface MessageService {
    /**
     * add message listener
     */
    public void addMessageListener(MessageListener listener);

    /**
     * remove message listener
     */
    public void removeMessageListener(MessageListener listener);

    /**
     * remove messages
     */
    public void removeMessages(Callback<Void> callback, String conversationId, Long... localIds);
}
