/*
 * Decodes one conversation's per-user state, namely its id, sort value and hide flag, by assigning
 * each value decode receives to the field whose FieldId matches. Absent fields stay null and
 * unknown numbers are ignored.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ConversationPrivateModel implements Marshal
{

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long sort;

    @FieldId(3)
    public Boolean hide;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
            case 2:
                this.sort= (Long) o;
                break;
            case 3:
                this.hide= (Boolean) o;
                break;
        }
    }
}
