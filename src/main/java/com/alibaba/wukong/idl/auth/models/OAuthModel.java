/*
 * Marshal response with four fields; decode assigns by FieldId number, 1 to 4 in declaration
 * order.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * The tokens of a login: accessToken goes with /subscribe and /reg, refreshToken buys a new one.
 */
public final class OAuthModel implements Marshal
{

    @FieldId(1)
    public String accessToken;

    @FieldId(2)
    public String refreshToken;

    /**
     * Boxed Long: null until decode receives number 3, so unboxing it before then throws
     * NullPointerException.
     */
    @FieldId(3)
    public Long openId;

    @FieldId(4)
    public String cmd;


    @Override
    public void decode(int i, Object o)
    {
        // Unknown numbers fall through silently; mismatched types throw ClassCastException.
        switch (i) {
            case 1:
                this.accessToken= (String) o;
                break;
            case 2:
                this.refreshToken= (String) o;
                break;
            case 3:
                this.openId= (Long) o;
                break;
            case 4:
                this.cmd= (String) o;
                break;
        }
    }
}
