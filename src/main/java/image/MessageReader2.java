/*
 * Value holder for one message receiver: the public user and read-status fields are returned
 * unchanged by the receiver interface's accessors.
 */
package image;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.User;

public class MessageReader2 implements MessageReceiver {
    public User user;
    public Message.ReadStatus readStatus;

    @Override
    public User user() {
        return user;
    }

    @Override
    public Message.ReadStatus readStatus() {
        return readStatus;
    }
}
