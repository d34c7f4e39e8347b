package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.Marshal;

/**
 * A change of the read counts of a message the current user sent. Its reader, the sender
 * status updater, is still missing, so it has no fields so far.
 */
public final class DeliveryMessageStatusModel implements Marshal
{

    @Override
    public void decode(int i, Object o)
    {
    }
}
