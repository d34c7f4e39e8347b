/*
 * Marshal push entry of two fields decoded by number; MessageReadStatusListModel pushes a list of
 * them.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Names a message whose read state changed.
 */
public final class DeliveryMessageReadStatusModel implements Marshal
{

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long messageId;


    @Override
    public void decode(int i, Object o)
    {
        // Only numbers 1 and 2 set a field; any other is ignored.
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
            case 2:
                this.messageId= (Long) o;
                break;
        }
    }
}
