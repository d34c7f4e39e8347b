/*
 * Marshal wrapper that nests three models, each handed to decode as an already built object.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A message with the read states of its receiver and sender sides.
 */
public final class MessageModel implements Marshal
{

    @FieldId(1)
    public BaseMessageModel baseMessage;

    @FieldId(2)
    public ReceiverMessageStatusModel receiverMessageStatus;

    @FieldId(3)
    public SenderMessageStatusModel senderMessageStatus;


    @Override
    public void decode(int i, Object o)
    {
        // Either status model stays null if its number never arrives, so check it before reading
        // counts or readStatus.
        switch (i) {
            case 1:
                this.baseMessage= (BaseMessageModel) o;
                break;
            case 2:
                this.receiverMessageStatus= (ReceiverMessageStatusModel) o;
                break;
            case 3:
                this.senderMessageStatus= (SenderMessageStatusModel) o;
                break;
        }
    }
}
