package com.alibaba.wukong.im;

import java.util.List;

/**
 * receive changed messages
 */
public interface MessageListener {

    /**
     * on messages added, notify all messages added
     */
    public void onAdded(List<Message> messageIds);

    /**
     * on messages changed, notify all messages changed, for example, recalled
     */
    public void onChanged(List<Message> messages);

    /**
     * on messages removed, notify all messages removed
     */
    public void onRemoved(List<Message> messages);

}
