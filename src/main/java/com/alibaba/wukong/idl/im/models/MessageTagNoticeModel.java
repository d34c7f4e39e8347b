/*
 * Marshal push model of four fields decoded by FieldId number, 1 to 4 in declaration order.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * Pushed when the private tag or extension of a message changed for the current user.
 */
public final class MessageTagNoticeModel implements Marshal
{

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long messageId;

    /**
     * Named like BaseMessageModel's fields 13 and 14, where conversationId and messageId pick the
     * message they belong to.
     */
    @FieldId(3)
    public Long memberTag;

    @FieldId(4)
    public Map<String,String> memberExtension;


    @Override
    public void decode(int i, Object o)
    {
        // Unknown numbers are dropped; the map cast is unchecked.
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
            case 2:
                this.messageId= (Long) o;
                break;
            case 3:
                this.memberTag= (Long) o;
                break;
            case 4:
                this.memberExtension= (Map<String,String>) o;
                break;
        }
    }
}
