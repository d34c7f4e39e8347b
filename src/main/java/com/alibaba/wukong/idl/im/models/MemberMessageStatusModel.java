package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A receiver of a message with its read status and its delivery (reachStatus 2 is
 * delivered).
 */
public final class MemberMessageStatusModel implements Marshal
{

    @FieldId(1)
    public OpenIdExModel openIdEx;

    @FieldId(2)
    public Integer status;

    @FieldId(3)
    public Integer reachStatus;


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
            case 3:
                this.reachStatus= (Integer) o;
                break;
        }
    }
}
