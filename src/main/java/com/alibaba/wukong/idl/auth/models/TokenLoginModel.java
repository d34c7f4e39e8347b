package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Logs in with the secretToken that the app's own server handed out; the IM server
 * finds the user from it.
 */
public final class TokenLoginModel implements Marshal
{

    @FieldId(1)
    public String domain;

    @FieldId(2)
    public String appKey;

    @FieldId(3)
    public String secretToken;

    @FieldId(4)
    public String deviceId;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.domain= (String) o;
                break;
            case 2:
                this.appKey= (String) o;
                break;
            case 3:
                this.secretToken= (String) o;
                break;
            case 4:
                this.deviceId= (String) o;
                break;
        }
    }
}
