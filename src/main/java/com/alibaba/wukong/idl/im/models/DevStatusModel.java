/*
 * Decodes a device status record of type, status and time. decode maps each incoming field number
 * to the field carrying that FieldId, so fields never sent stay null and other numbers are
 * skipped.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class DevStatusModel implements Marshal
{

    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public Integer status;

    @FieldId(3)
    public Long time;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.type= (Integer) o;
                break;
            case 2:
                this.status= (Integer) o;
                break;
            case 3:
                this.time= (Long) o;
                break;
        }
    }
}
