/*
 * Carries one cloud setting record decoded field by field. decode receives each field's FieldId
 * number with its decoded value and assigns it, leaving undelivered fields null and ignoring
 * unknown numbers.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class CloudSettingModel implements Marshal
{

    @FieldId(1)
    public String domainId;

    @FieldId(2)
    public Long openId;

    @FieldId(3)
    public String moduleName;

    @FieldId(4)
    public String key;

    @FieldId(5)
    public String settingValue;

    @FieldId(6)
    public Integer effectScope;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.domainId= (String) o;
                break;
            case 2:
                this.openId= (Long) o;
                break;
            case 3:
                this.moduleName= (String) o;
                break;
            case 4:
                this.key= (String) o;
                break;
            case 5:
                this.settingValue= (String) o;
                break;
            case 6:
                // Stored as the raw integer, which CloudSetting.EffectScopeType.fromValue maps to
                // the enum, turning unmatched numbers into UNKNOWN.
                this.effectScope= (Integer) o;
                break;
        }
    }
}
