/*
 * Marshal model pairing an OpenIdExModel with an Integer role, decoded by FieldId number.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A member of a conversation and its role (a Member.RoleType value).
 */
public final class MemberRoleModel implements Marshal
{

    @FieldId(1)
    public OpenIdExModel openIdEx;

    @FieldId(2)
    public Integer role;


    @Override
    public void decode(int i, Object o)
    {
        // role is left as a raw Integer with no range check; numbers other than 1 and 2 are
        // ignored.
        switch (i) {
            case 1:
                this.openIdEx= (OpenIdExModel) o;
                break;
            case 2:
                this.role= (Integer) o;
                break;
        }
    }
}
