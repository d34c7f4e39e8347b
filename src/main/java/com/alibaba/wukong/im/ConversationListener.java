/*
 * Callback interface that receives batches of conversations when they are added or removed.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * 会话增删监听
 */
public interface ConversationListener {

    void onAdded(List<Conversation> conversations);

    void onRemoved(List<Conversation> conversations);
}
