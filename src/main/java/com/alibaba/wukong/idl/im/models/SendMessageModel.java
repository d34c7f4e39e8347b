package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A message to send into a conversation.
 */
public final class SendMessageModel implements Marshal
{

    @FieldId(1)
    public String conversationId;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
        }
    }
}
