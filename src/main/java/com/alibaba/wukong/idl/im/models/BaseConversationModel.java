/*
 * Holds one conversation's fields as decoded from the wire format. The decoder calls decode once
 * per field, passing that field's FieldId number and its already-decoded value. decode stores the
 * value in the matching public field, so any field never delivered stays null and readers must
 * null-check every boxed value.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class BaseConversationModel implements Marshal
{

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Integer type;

    @FieldId(3)
    public Integer memberCount;

    @FieldId(4)
    public String title;

    @FieldId(5)
    public String icon;

    @FieldId(6)
    public Map<String,String> extension;

    @FieldId(7)
    public Long createAt;

    @FieldId(8)
    public Map<String,String> memberExtension;

    @FieldId(9)
    public Integer notificationOff;

    @FieldId(10)
    public Long tag;

    @FieldId(11)
    public Long sort;


    @Override
    public void decode(int i, Object o)
    {
        // Numbers with no case fall through the switch and are dropped, while a value of the wrong
        // runtime type throws ClassCastException here.
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
            case 2:
                this.type= (Integer) o;
                break;
            case 3:
                this.memberCount= (Integer) o;
                break;
            case 4:
                this.title= (String) o;
                break;
            case 5:
                this.icon= (String) o;
                break;
            case 6:
                // The Map cast is unchecked, so non-String keys or values only fail when an entry
                // is later read.
                this.extension= (Map<String,String>) o;
                break;
            case 7:
                this.createAt= (Long) o;
                break;
            case 8:
                this.memberExtension= (Map<String,String>) o;
                break;
            case 9:
                this.notificationOff= (Integer) o;
                break;
            case 10:
                this.tag= (Long) o;
                break;
            case 11:
                this.sort= (Long) o;
                break;
        }
    }
}
