/*
 * Marshal request of six fields numbered 1 to 6 in declaration order; decode stores a value by its
 * number.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;
import java.util.Map;

/**
 * The members and settings of a group conversation to create.
 */
public final class CreateConversationModel implements Marshal
{

    /**
     * Members are given as a List<Long> of openIds, not OpenIdExModel, so no tags travel with
     * them.
     */
    @FieldId(1)
    public List<Long> openIds;

    @FieldId(2)
    public String title;

    @FieldId(3)
    public String icon;

    @FieldId(4)
    public Integer type;

    @FieldId(5)
    public Long tag;

    @FieldId(6)
    public Map<String,String> extension;


    @Override
    public void decode(int i, Object o)
    {
        // List and Map casts check only the container type; unknown numbers leave all fields
        // unchanged.
        switch (i) {
            case 1:
                this.openIds= (List<Long>) o;
                break;
            case 2:
                this.title= (String) o;
                break;
            case 3:
                this.icon= (String) o;
                break;
            case 4:
                this.type= (Integer) o;
                break;
            case 5:
                this.tag= (Long) o;
                break;
            case 6:
                this.extension= (Map<String,String>) o;
                break;
        }
    }
}
