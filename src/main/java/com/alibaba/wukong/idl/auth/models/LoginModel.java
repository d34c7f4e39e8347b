/*
 * Marshal request whose decode sets the field whose FieldId equals the given number, so a number
 * must stay the same in the annotation and in its case.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Logs in, or registers first when withRegister is set, with an openId and its secret.
 */
public final class LoginModel implements Marshal
{

    @FieldId(1)
    public String org;

    @FieldId(2)
    public String domain;

    /**
     * Boxed, so it stays null until set, unlike AuthParam's primitive openId, which defaults to
     * zero.
     */
    @FieldId(3)
    public Long openId;

    @FieldId(4)
    public String openSecret;

    @FieldId(5)
    public String appKey;

    @FieldId(6)
    public String appSecret;

    @FieldId(7)
    public String deviceId;

    @FieldId(8)
    public Boolean withRegister;


    @Override
    public void decode(int i, Object o)
    {
        // Numbers outside 1 to 8 match no case and are ignored; a value of another type throws
        // ClassCastException.
        switch (i) {
            case 1:
                this.org= (String) o;
                break;
            case 2:
                this.domain= (String) o;
                break;
            case 3:
                this.openId= (Long) o;
                break;
            case 4:
                this.openSecret= (String) o;
                break;
            case 5:
                this.appKey= (String) o;
                break;
            case 6:
                this.appSecret= (String) o;
                break;
            case 7:
                this.deviceId= (String) o;
                break;
            case 8:
                this.withRegister= (Boolean) o;
                break;
        }
    }
}
