/*
 * Decodes photo message content, namely its media id, size, type, file type and raw bytes. decode
 * assigns each value to the field whose FieldId matches the number, leaving unsent fields null.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class PhotoContentModel implements Marshal
{

    @FieldId(1)
    public String mediaId;

    @FieldId(2)
    public Long picSize;

    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public byte[] picBytes;

    @FieldId(5)
    public Integer fileType;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.mediaId= (String) o;
                break;
            case 2:
                this.picSize= (Long) o;
                break;
            case 3:
                this.type= (Integer) o;
                break;
            case 4:
                // The field keeps the very array reference passed in, with no copy made here.
                this.picBytes= (byte[]) o;
                break;
            case 5:
                this.fileType= (Integer) o;
                break;
        }
    }
}
