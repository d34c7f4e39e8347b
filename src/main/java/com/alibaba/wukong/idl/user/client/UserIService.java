/*
 * Declares asynchronous user profile calls that look profiles up by open id or mobile number,
 * singly or in batches, plus one profile update. Each method returns nothing and delivers its
 * result, or Void for the update, to the RequestHandler passed last.
 */
package com.alibaba.wukong.idl.user.client;

import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;

public interface UserIService extends SClient
{

    public void updateUserProfile(ProfileModel profileModel, RequestHandler<Void> handler);

    public void getUserProfilesByOpenIds(List<Long> openIds, RequestHandler<List<ProfileModel>> handler);

    public void getUserProfileByOpenId(Long openId, RequestHandler<ProfileModel> handler);

    public void getUserProfilesByMobiles(String regionCode, List<String> mobiles, Boolean forceUpdate, RequestHandler<List<ProfileModel>> handler);

    public void getUserProfileByMobile(String mobile, RequestHandler<ProfileModel> handler);

}
