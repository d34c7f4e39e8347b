/*
 * Supplies MessageImpl instances to the Dagger object graph: each get() call goes through
 * createMessage(), which returns a new object built by the no-argument constructor, with no fields
 * injected here.
 */
package com.alibaba.wukong.im.message;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MessageImpl$$InjectAdapter extends Binding<MessageImpl>
implements Provider<MessageImpl> {

	public MessageImpl$$InjectAdapter() {
		super("com.alibaba.wukong.im.message.MessageImpl", "members/com.alibaba.wukong.im.message.MessageImpl", false, MessageImpl.class);
    }

    public MessageImpl createMessage() {
    	MessageImpl result = new MessageImpl();
    	
		return result;
    }

    @Override
    public MessageImpl get() {
    	return createMessage();
    }
}
