/*
 * Holds one message, given by id, to be forwarded into another conversation under a nickname,
 * together with a uuid. decode assigns each received value to the field whose FieldId equals the
 * given number, and numbers outside 1 to 4 change nothing.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ForwardMessageModel implements Marshal
{

    @FieldId(1)
    public String uuid;

    @FieldId(2)
    public Long messageId;

    @FieldId(3)
    public String toConversationId;

    @FieldId(4)
    public String nickName;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.uuid= (String) o;
                break;
            case 2:
                this.messageId= (Long) o;
                break;
            case 3:
                this.toConversationId= (String) o;
                break;
            case 4:
                this.nickName= (String) o;
                break;
        }
    }
}
