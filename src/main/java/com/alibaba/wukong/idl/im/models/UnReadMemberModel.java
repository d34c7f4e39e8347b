package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A receiver of a message and its read state (a Message.ReadStatus value).
 */
public final class UnReadMemberModel implements Marshal
{

    @FieldId(1)
    public OpenIdExModel openIdEx;

    @FieldId(2)
    public Integer status;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.openIdEx= (OpenIdExModel) o;
                break;
            case 2:
                this.status= (Integer) o;
                break;
        }
    }
}
