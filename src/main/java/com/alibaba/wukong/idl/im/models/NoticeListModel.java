/*
 * Marshal push model with one list of NoticeModel under number 1; other numbers are ignored, and
 * the list cast is unchecked.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * Custom notices pushed together.
 */
public final class NoticeListModel implements Marshal
{

    @FieldId(1)
    public List<NoticeModel> noticeModels;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.noticeModels= (List<NoticeModel>) o;
                break;
        }
    }
}
