/*
 * Decodes plain text message content: decode stores the value for field 1 in text and ignores
 * every other field number.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class TextContentModel implements Marshal
{

    @FieldId(1)
    public String text;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.text= (String) o;
                break;
        }
    }
}
