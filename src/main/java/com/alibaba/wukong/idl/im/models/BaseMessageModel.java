package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A message as the server stores it: its id, time, conversation and sender.
 */
public final class BaseMessageModel implements Marshal
{

    @FieldId(1)
    public Long messageId;

    @FieldId(2)
    public Long createdAt;

    @FieldId(3)
    public String conversationId;

    @FieldId(4)
    public OpenIdExModel openIdEx;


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
                this.conversationId= (String) o;
                break;
            case 4:
                this.openIdEx= (OpenIdExModel) o;
                break;
        }
    }
}
