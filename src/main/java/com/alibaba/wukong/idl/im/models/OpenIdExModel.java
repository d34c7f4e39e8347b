package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A user as messages and members name it: the openId and tag, the version of the user's
 * profile, so that a stale cached profile is fetched again.
 */
public final class OpenIdExModel implements Marshal
{

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public Long tag;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.openId= (Long) o;
                break;
            case 2:
                this.tag= (Long) o;
                break;
        }
    }
}
