/*
 * Callback interface that receives batches of users when they are added or changed.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * 用户信息变化监听
 */
public interface UserListener {

    void onAdded(List<User> users);

    void onChanged(List<User> users);
}
