package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A conversation as IDLConversation lists and returns it for one member: the conversation, its
 * latest message, the member's unread count and status (Conversation.ConversationStatus).
 */
public final class ConversationModel implements Marshal
{

    @FieldId(1)
    public BaseConversationModel baseConversation;

    @FieldId(2)
    public MessageModel lastMessage;

    @FieldId(3)
    public Integer unreadCount;

    @FieldId(4)
    public Integer status;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.baseConversation= (BaseConversationModel) o;
                break;
            case 2:
                this.lastMessage= (MessageModel) o;
                break;
            case 3:
                this.unreadCount= (Integer) o;
                break;
            case 4:
                this.status= (Integer) o;
                break;
        }
    }
}
