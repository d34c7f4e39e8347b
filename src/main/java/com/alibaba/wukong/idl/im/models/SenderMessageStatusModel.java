package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * For a message the current user sent: how many receivers have not read it, of how many.
 */
public final class SenderMessageStatusModel implements Marshal
{

    @FieldId(1)
    public Integer unReadCount;

    @FieldId(2)
    public Integer totalCount;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.unReadCount= (Integer) o;
                break;
            case 2:
                this.totalCount= (Integer) o;
                break;
        }
    }
}
