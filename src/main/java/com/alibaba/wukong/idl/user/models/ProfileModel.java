/*
 * Marshal model of thirteen fields numbered 1 to 13 in declaration order; decode sets each by
 * number, and any field not received stays null.
 */
package com.alibaba.wukong.idl.user.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A user's profile; ver grows with each change, stateCode is the country code and extension
 * is a JSON object.
 */
public final class ProfileModel implements Marshal
{

    @FieldId(1)
    public Long openId;

    /**
     * With ver growing on each change, a cached 4 against a received 5 shows the cached profile is
     * older; null means none was received.
     */
    @FieldId(2)
    public Long ver;

    @FieldId(3)
    public String nick;

    @FieldId(4)
    public String nickPinyin;

    @FieldId(5)
    public Integer gender;

    @FieldId(6)
    public String avatar;

    @FieldId(7)
    public String remark;

    @FieldId(8)
    public Long dob;

    @FieldId(9)
    public String city;

    @FieldId(10)
    public String stateCode;

    @FieldId(11)
    public String mobile;

    /**
     * A boxed Boolean, so it may be null.
     */
    @FieldId(12)
    public Boolean isActive;

    /**
     * Kept as raw JSON text, unparsed, unlike the Map<String,String> extensions of the message
     * models.
     */
    @FieldId(13)
    public String extension;


    @Override
    public void decode(int i, Object o)
    {
        // Every case casts to a boxed or String type, so a value of another type throws
        // ClassCastException; unknown numbers change nothing.
        switch (i) {
            case 1:
                this.openId= (Long) o;
                break;
            case 2:
                this.ver= (Long) o;
                break;
            case 3:
                this.nick= (String) o;
                break;
            case 4:
                this.nickPinyin= (String) o;
                break;
            case 5:
                this.gender= (Integer) o;
                break;
            case 6:
                this.avatar= (String) o;
                break;
            case 7:
                this.remark= (String) o;
                break;
            case 8:
                this.dob= (Long) o;
                break;
            case 9:
                this.city= (String) o;
                break;
            case 10:
                this.stateCode= (String) o;
                break;
            case 11:
                this.mobile= (String) o;
                break;
            case 12:
                this.isActive= (Boolean) o;
                break;
            case 13:
                this.extension= (String) o;
                break;
        }
    }
}
