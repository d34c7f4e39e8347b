/*
 * Marshal push model of eight fields numbered 1 to 8; any field stays null unless decode received
 * its number.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * Pushed when a conversation changed: its new settings, or that the user was kicked or
 * quit.
 */
public final class ConversationNotificationModel implements Marshal
{

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public String title;

    @FieldId(3)
    public String icon;

    @FieldId(4)
    public Integer memberCount;

    @FieldId(5)
    public Long tag;

    @FieldId(6)
    public Map<String,String> extension;

    /**
     * isKicked and isQuit are boxed Booleans, so testing one with a plain if throws
     * NullPointerException when it was never decoded; Boolean.TRUE.equals avoids that.
     */
    @FieldId(7)
    public Boolean isKicked;

    @FieldId(8)
    public Boolean isQuit;


    @Override
    public void decode(int i, Object o)
    {
        // The extension map cast is unchecked, so its key and value types are checked only where
        // entries are read; unknown numbers are ignored.
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
            case 2:
                this.title= (String) o;
                break;
            case 3:
                this.icon= (String) o;
                break;
            case 4:
                this.memberCount= (Integer) o;
                break;
            case 5:
                this.tag= (Long) o;
                break;
            case 6:
                this.extension= (Map<String,String>) o;
                break;
            case 7:
                this.isKicked= (Boolean) o;
                break;
            case 8:
                this.isQuit= (Boolean) o;
                break;
        }
    }
}
