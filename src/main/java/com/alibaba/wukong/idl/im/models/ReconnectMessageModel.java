/*
 * Bundles the lists a client receives on reconnect: messages, delivery and read statuses,
 * conversation notifications, message tags and private conversation state. decode is called once
 * per field with the number from its FieldId and the decoded list, and each case stores that list
 * as is.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class ReconnectMessageModel implements Marshal
{

    @FieldId(1)
    public List<MessageModel> messageList;

    @FieldId(2)
    public List<DeliveryMessageStatusModel> readList;

    @FieldId(3)
    public List<ConversationNotificationModel> conversationList;

    @FieldId(4)
    public List<MessageTagNoticeModel> messageTagList;

    @FieldId(6)
    public List<ConversationPrivateModel> conversationPrivateList;

    @FieldId(7)
    public List<DeliveryMessageReadStatusModel> readStatusList;


    @Override
    public void decode(int i, Object o)
    {
        // Number 5 has no case, so a value sent under it is dropped like any unknown number. The
        // List casts are unchecked, so wrong element types only show up when elements are read.
        switch (i) {
            case 1:
                this.messageList= (List<MessageModel>) o;
                break;
            case 2:
                this.readList= (List<DeliveryMessageStatusModel>) o;
                break;
            case 3:
                this.conversationList= (List<ConversationNotificationModel>) o;
                break;
            case 4:
                this.messageTagList= (List<MessageTagNoticeModel>) o;
                break;
            case 6:
                this.conversationPrivateList= (List<ConversationPrivateModel>) o;
                break;
            case 7:
                this.readStatusList= (List<DeliveryMessageReadStatusModel>) o;
                break;
        }
    }
}
