/*
 * Marshal request of seven String fields numbered 1 to 7 in declaration order; all but deviceId
 * share their names with SmsParam's fields.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Sends a login code to a mobile number, or logs in with that code.
 */
public final class SmsRequestModel implements Marshal
{

    @FieldId(1)
    public String org;

    @FieldId(2)
    public String domain;

    @FieldId(3)
    public String appKey;

    @FieldId(4)
    public String appSecret;

    @FieldId(5)
    public String code;

    /**
     * Kept as a String, so leading zeros or a plus sign pass through exactly as given.
     */
    @FieldId(6)
    public String mobile;

    @FieldId(7)
    public String deviceId;


    @Override
    public void decode(int i, Object o)
    {
        // Each case casts to String, so a value of another type throws ClassCastException; numbers
        // outside 1 to 7 are ignored and leave all fields as they were.
        switch (i) {
            case 1:
                this.org= (String) o;
                break;
            case 2:
                this.domain= (String) o;
                break;
            case 3:
                this.appKey= (String) o;
                break;
            case 4:
                this.appSecret= (String) o;
                break;
            case 5:
                this.code= (String) o;
                break;
            case 6:
                this.mobile= (String) o;
                break;
            case 7:
                this.deviceId= (String) o;
                break;
        }
    }
}
