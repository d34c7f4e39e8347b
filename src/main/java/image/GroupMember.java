/*
 * Holds a group member's user and role in public fields and returns them through the member
 * interface.
 */
package image;

import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.User;

/**
 *实现了群成员列表接口。
 */
public class GroupMember implements Member {
    public User user;
    public RoleType roleType;

    @Override
    public User user() {
        return user;
    }

    @Override
    public RoleType roleType() {
        return roleType;
    }
}
