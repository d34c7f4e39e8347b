/*
 * Marshal request of ten fields numbered 1 to 10 in declaration order; decode stores a value by
 * its number and leaves the rest null.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * A message to send into a conversation: its local id, kinds, content (the content JSON, as
 * BaseContent writes it), at-list, tag, extension and the sender's nick.
 */
public final class SendMessageModel implements Marshal
{

    @FieldId(1)
    public String conversationId;

    /**
     * BaseMessageModel keeps uuid and the next seven fields under numbers three higher; for
     * example, content is 6 here and 9 there.
     */
    @FieldId(2)
    public String uuid;

    /**
     * type, creatorType and contentType are raw Integers with no range check here.
     */
    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public Integer creatorType;

    @FieldId(5)
    public Integer contentType;

    @FieldId(6)
    public String content;

    @FieldId(7)
    public Map<Long,String> atOpenIds;

    @FieldId(8)
    public Long tag;

    @FieldId(9)
    public Map<String,String> extension;

    /**
     * nickName has no counterpart among BaseMessageModel's fields.
     */
    @FieldId(10)
    public String nickName;


    @Override
    public void decode(int i, Object o)
    {
        // Map casts are unchecked, so wrong key or value types show up only when entries are read;
        // numbers outside 1 to 10 are ignored.
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
            case 2:
                this.uuid= (String) o;
                break;
            case 3:
                this.type= (Integer) o;
                break;
            case 4:
                this.creatorType= (Integer) o;
                break;
            case 5:
                this.contentType= (Integer) o;
                break;
            case 6:
                this.content= (String) o;
                break;
            case 7:
                this.atOpenIds= (Map<Long,String>) o;
                break;
            case 8:
                this.tag= (Long) o;
                break;
            case 9:
                this.extension= (Map<String,String>) o;
                break;
            case 10:
                this.nickName= (String) o;
                break;
        }
    }
}
