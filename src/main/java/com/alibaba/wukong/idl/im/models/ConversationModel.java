package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.Marshal;

/**
 * A conversation as IDLConversation lists and returns it. Nothing reads its fields yet (the
 * converter, ConversationImpl.fromModel, is still missing), so it has none so far.
 */
public final class ConversationModel implements Marshal
{

    @Override
    public void decode(int i, Object o)
    {
    }
}
