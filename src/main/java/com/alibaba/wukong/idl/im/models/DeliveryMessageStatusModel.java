/*
 * Marshal push model: the two counts of SenderMessageStatusModel, keyed by conversationId and
 * messageId.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * The read counts of a message the current user sent, after a receiver read it.
 */
public final class DeliveryMessageStatusModel implements Marshal
{

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long messageId;

    /**
     * The read count follows as totalCount minus unReadCount; for example, 5 minus 2 gives 3
     * receivers who have read it.
     */
    @FieldId(3)
    public Integer unReadCount;

    @FieldId(4)
    public Integer totalCount;


    @Override
    public void decode(int i, Object o)
    {
        switch (i) {
            case 1:
                this.conversationId= (String) o;
                break;
            case 2:
                this.messageId= (Long) o;
                break;
            case 3:
                this.unReadCount= (Integer) o;
                break;
            case 4:
                this.totalCount= (Integer) o;
                break;
        }
    }
}
