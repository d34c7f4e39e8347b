/*
 * Marshal push model holding one list field, number 1; decode ignores every other number.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * The messages whose read state changed, pushed together.
 */
public final class MessageReadStatusListModel implements Marshal
{

    @FieldId(1)
    public List<DeliveryMessageReadStatusModel> readStatusList;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                // Unchecked cast: elements are checked only when read as
                // DeliveryMessageReadStatusModel.
                this.readStatusList= (List<DeliveryMessageReadStatusModel>) o;
                break;
        }
    }
}
