/*
 * Value holder for a group member who has not read a message: the public open id, user and read
 * status are returned unchanged by the interface accessors.
 */
package image;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.UnreadMember;
import com.alibaba.wukong.im.User;

public class UnreadGroupMember implements UnreadMember {
    public long openId;
    public User user;
    public Message.ReadStatus readStatus;

    @Override
    public long openId() {
        return openId;
    }

    @Override
    public User user() {
        return user;
    }

    @Override
    public Message.ReadStatus readStatus() {
        return readStatus;
    }
}
