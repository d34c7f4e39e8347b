package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A custom notice of the app's server: its type and content.
 */
public final class NoticeModel implements Marshal
{

    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public String content;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.type= (Integer) o;
                break;
            case 2:
                this.content= (String) o;
                break;
        }
    }
}
