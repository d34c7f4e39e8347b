/*
 * Marshal request of three strings numbered 1 to 3; decode stores each by its number.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Asks for a new access token in exchange for the refresh token.
 */
public final class RefreshTokenModel implements Marshal
{

    @FieldId(1)
    public String refreshToken;

    @FieldId(2)
    public String appKey;

    @FieldId(3)
    public String deviceId;


    @Override
    public void decode(int i, Object o)
    {
        // A number other than 1, 2 or 3 leaves every field unchanged; a non-String value throws
        // ClassCastException.
        switch (i) {
            case 1:
                this.refreshToken= (String) o;
                break;
            case 2:
                this.appKey= (String) o;
                break;
            case 3:
                this.deviceId= (String) o;
                break;
        }
    }
}
