/*
 * Wraps the remote user-profile service behind callback-based lookups and one profile update. Each
 * public method checks its argument first and, on an empty or non-positive value, reports error
 * code "101002" through callback.onException and returns without a remote call. Otherwise it
 * builds a MessageRequestHandler bound to the callback, whose convert turns the service's
 * ProfileModel replies into UserInfo2 objects. It then fetches UserIService from ServiceFactory
 * and starts the request, so results arrive later through that same callback.
 */
package com.alibaba.wukong.im.user;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthExtension;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.selrovel.idl.client.ServiceFactory;

import image.MessageRequestHandler;
import image.UserInfo2;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance is created through the injection constructor; the class holds no fields, so
 * concurrent calls share no state.
 */
@Singleton
public class UserRpc {
    @Inject
    public UserRpc() {
    }

    public void getUserByOpenId(Long openId, Callback<UserInfo2> callback) {
        // openId is a boxed Long, so a null argument throws NullPointerException while unboxing
        // here instead of reaching the callback.
        if (openId <= 0) {
            callback.onException("101002", "101002openId is invalid");
            return;
        }
        // convert runs on the service's reply; a null profile becomes a null user rather than an
        // error.
        MessageRequestHandler<ProfileModel, UserInfo2> handler = new MessageRequestHandler<ProfileModel, UserInfo2>(callback) {
            @Override
            public UserInfo2 convert(ProfileModel profileModel) {
                return profileModel != null ? UserInfo2.fromProfileModel(profileModel) : null;
            }
        };

        UserIService service = ServiceFactory.get(UserIService.class);
        service.getUserProfileByOpenId(openId, handler);
    }

    public void getUsersByOpenIds(List<Long> openIds, Callback<List<UserInfo2>> callback) {
        if (openIds == null || openIds.size() == 0) {
            callback.onException("101002", "101002openIds is null or empty");
            return;
        }
        // Batch replies go through toUserList, which drops null entries instead of failing on
        // them.
        MessageRequestHandler<List<ProfileModel>, List<UserInfo2>> handler = new MessageRequestHandler<List<ProfileModel>, List<UserInfo2>>(callback) {
            @Override
            public List<UserInfo2> convert(List<ProfileModel> profileModels) {
                return toUserList(profileModels);
            }
        };

        UserIService service = ServiceFactory.get(UserIService.class);
        service.getUserProfilesByOpenIds(openIds, handler);
    }

    public void getUserByMobile(String mobile, Callback<UserInfo2> callback) {
        if (TextUtils.isEmpty(mobile)) {
            callback.onException("101002", "101002mobile is invalid");
            return;
        }
        MessageRequestHandler<ProfileModel, UserInfo2> handler = new MessageRequestHandler<ProfileModel, UserInfo2>(callback) {
            @Override
            public UserInfo2 convert(ProfileModel profileModel) {
                return profileModel != null ? UserInfo2.fromProfileModel(profileModel) : null;
            }
        };

        UserIService service = ServiceFactory.get(UserIService.class);
        service.getUserProfileByMobile(mobile, handler);
    }

    public void getUsersByMobiles(List<String> mobiles, Boolean isCreateNew, Callback<List<UserInfo2>> callback) {
        if (mobiles == null || mobiles.size() == 0) {
            callback.onException("101002", "101002mobiles is null or empty");
            return;
        }
        MessageRequestHandler<List<ProfileModel>, List<UserInfo2>> handler = new MessageRequestHandler<List<ProfileModel>, List<UserInfo2>>(callback) {
            @Override
            public List<UserInfo2> convert(List<ProfileModel> profileModels) {
                return toUserList(profileModels);
            }
        };

        UserIService service = ServiceFactory.get(UserIService.class);
        // The app key from AuthExtension is sent with the batch, and isCreateNew is passed through
        // unchecked, so a null value reaches the service as is.
        service.getUserProfilesByMobiles(AuthExtension.appKey, mobiles, isCreateNew, handler);
    }

    public void updateUserProfile(ProfileModel userModel, Callback<Void> callback) {
        if (userModel == null) {
            callback.onException("101002", "101002 user model is null");
            return;
        }

        // The update returns no payload, so convert maps it to null and the callback only signals
        // completion.
        MessageRequestHandler<Void, Void> requestHandler = new MessageRequestHandler<Void, Void>(callback) {
            @Override
            public Void convert(Void aVoid) {
                return null;
            }
        };

        UserIService userIService = ServiceFactory.get(UserIService.class);
        userIService.updateUserProfile(userModel, requestHandler);
    }

    /**
     * Null profiles are dropped, so the result can be shorter than the requested ids or mobiles and
     * its positions need not line up with them.
     */
    private static List<UserInfo2> toUserList(List<ProfileModel> profileModels) {
        List<UserInfo2> userList = new ArrayList<>();
        // profileModels itself must not be null; the enhanced for loop throws on a null list.
        for (ProfileModel profileModel : profileModels) {
            if (profileModel != null) {
                userList.add(UserInfo2.fromProfileModel(profileModel));
            }
        }

        return userList;
    }
}
