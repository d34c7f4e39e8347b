package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.Marshal;

/**
 * New settings of a conversation for IDLConversation.updateInfo. No caller fills it yet, so it
 * has no fields so far.
 */
public final class ConversationInfoModel implements Marshal
{

    @Override
    public void decode(int i, Object o)
    {
    }
}
