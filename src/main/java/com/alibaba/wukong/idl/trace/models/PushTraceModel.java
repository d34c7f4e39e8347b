package com.alibaba.wukong.idl.trace.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Asks the client to upload its trace of a day (yyyyMMdd) at a level.
 */
public final class PushTraceModel implements Marshal
{

    @FieldId(1)
    public String day;

    @FieldId(2)
    public Integer level;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.day= (String) o;
                break;
            case 2:
                this.level= (Integer) o;
                break;
        }
    }
}
