package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * The answer to IDLSend.send and forward: the id and time the server gave the message.
 */
public final class SendResultModel implements Marshal
{

    @FieldId(1)
    public Long messageId;

    @FieldId(2)
    public Long createdAt;

    @FieldId(3)
    public SenderMessageStatusModel model;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.messageId= (Long) o;
                break;
            case 2:
                this.createdAt= (Long) o;
                break;
            case 3:
                this.model= (SenderMessageStatusModel) o;
                break;
        }
    }
}
