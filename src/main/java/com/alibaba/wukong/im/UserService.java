package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;
import java.util.Map;

/**
 * User service
 */
public interface UserService {
    /**
     * add listener for user changes
     */
    public void addUserListener(UserListener listener);

    /**
     * remove listener for user changes
     */
    public void removeUserListener(UserListener listener);

    /**
     * get user with the specified user id
     *
     * @param callback callback to notify the async result
     * @param userId user id
     */
    public void getUser(Callback<User> callback, Long userId);

    /**
     * get users with the specified user ids
     *
     * @param callback callback to notify the async result
     * @param userIds user ids to query
     */
    public void listUsers(Callback<List<User>> callback, List<Long> userIds);

    /**
     * get user with the specified open id
     *
     * @param callback callback to notify the async result
     * @param openId openId of the user
     */
    public void getUser(Callback<User> callback, String openId);

    /**
     * get users with the specified open ids
     *
     * @param callback callback to notify the async result
     * @param openIds open ids to query
     * @param fromLocal true get user from local or false get from server
     */
    public void listUsers(Callback<List<User>> callback, List<String> openIds, boolean fromLocal);

    /**
     * Update nickname for current user
     *
     * @param callback callback to notify the async result.
     */
    public void updateNickname(Callback<Void> callback, String nickname);

    /**
     * Update avatar for current user
     *
     * @param callback callback to notify the async result.
     * @param avatar new avatar
     */
    public void updateAvatar(Callback<Void> callback, String avatar);

    /**
     * Update both nickname and avatar for current user
     *
     * @param avatar avatar url
     */
    public void updateNickAndAvatar(Callback<Void> callback, String nickname, String avatar);

    /**
     * Update remark for current user
     *
     * @param callback callback to notify the async result.
     * @param remark the new remark(name)
     */
    public void updateRemark(Callback<Void> callback, String remark);

    /**
     * Update profile for current user, it includes gender, birthday, city, countryCode
     *
     * @param callback callback to notify the async result.
     * @param gender gender type
     * @param birthday birthday
     * @param city city info.
     * @param countryCode countryCode info.
     * @param remark remark(name)
     */
    public void updateProfile(Callback<Void> callback, User.Gender gender, Long birthday,
                              String city, String countryCode, String remark);

    /**
     * Update extension field for current user.
     *
     * @param callback callback to notify the async result.
     * @param ext extension map
     */
    public void updateExtension(Callback<Void> callback, Map<String, String> ext);

    /**
     * only update one extension key&value entry
     *
     * @param callback callback to notify result
     * @param key extension key to be updated
     * @param value extension value to be updated
     */
    public void updateExtension(Callback<Void> callback, String key, String value);
}
