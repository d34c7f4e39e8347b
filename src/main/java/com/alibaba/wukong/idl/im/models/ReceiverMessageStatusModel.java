package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * How far the current user has read a message (a Message.ReadStatus value).
 */
public final class ReceiverMessageStatusModel implements Marshal
{

    @FieldId(1)
    public Integer readStatus;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.readStatus= (Integer) o;
                break;
        }
    }
}
