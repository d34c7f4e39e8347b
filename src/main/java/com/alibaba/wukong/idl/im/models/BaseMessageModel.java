/*
 * Marshal model of fourteen fields decoded by FieldId number; openIdEx arrives already built as an
 * OpenIdExModel, and the three maps arrive as Map objects.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * A message as the server stores it: its id, time, conversation and sender, what the sender sent
 * (as in SendMessageModel) and the reader's own tag and extension of it.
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

    /**
     * Same names as SendMessageModel fields 2 to 9, but numbered 5 to 12 here, so copying between
     * the two must go by name, never by number.
     */
    @FieldId(5)
    public String uuid;

    @FieldId(6)
    public Integer type;

    @FieldId(7)
    public Integer creatorType;

    @FieldId(8)
    public Integer contentType;

    @FieldId(9)
    public String content;

    @FieldId(10)
    public Map<Long,String> atOpenIds;

    @FieldId(11)
    public Long tag;

    @FieldId(12)
    public Map<String,String> extension;

    /**
     * Named like MessageTagNoticeModel's fields 3 and 4, which come with the same conversationId
     * and messageId keys.
     */
    @FieldId(13)
    public Long memberTag;

    @FieldId(14)
    public Map<String,String> memberExtension;


    @Override
    public void decode(int i, Object o)
    {
        // Map casts are unchecked: only the Map type is checked here, so wrong key or value types
        // surface later as ClassCastException where entries are read; numbers outside 1 to 14 are
        // ignored.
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
            case 5:
                this.uuid= (String) o;
                break;
            case 6:
                this.type= (Integer) o;
                break;
            case 7:
                this.creatorType= (Integer) o;
                break;
            case 8:
                this.contentType= (Integer) o;
                break;
            case 9:
                this.content= (String) o;
                break;
            case 10:
                this.atOpenIds= (Map<Long,String>) o;
                break;
            case 11:
                this.tag= (Long) o;
                break;
            case 12:
                this.extension= (Map<String,String>) o;
                break;
            case 13:
                this.memberTag= (Long) o;
                break;
            case 14:
                this.memberExtension= (Map<String,String>) o;
                break;
        }
    }
}
