/*
 * Implements user-profile updates and user lookups on top of a remote RPC layer and a local user
 * cache. Each public operation checks its arguments and the login state synchronously, then starts
 * an RpcTask on the context's executor: doRequest makes the call and processResult applies a
 * successful result to the cache. Profile updates write to the cache only after the RPC succeeds,
 * and post a changed event when the cache returns 1. Lookups read the cache first, query the
 * server only for misses and post added events for newly stored users.
 */
package com.alibaba.wukong.im.user;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserListener;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.upload.UploadService;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import image.RequestValidator;
import image.RpcTask;
import image.UserInfo2;
import com.alibaba.wukong.im.context.IMContext;
import image.UploadObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserServiceImpl implements UserService {
    /**
     * All five fields are filled by field injection, not through a constructor, so a new
     * dependency also has to be added to the injection adapter's attach, getDependencies and
     * injectMembers.
     */
    @Inject
    protected IMContext mIMContext;
    @Inject
    protected UserRpc mUserRpc;
    @Inject
    protected UserCache mUserCache;
    @Inject
    protected UserEventPoster mUserEventPoster;
    @Inject
    protected UploadService mUploadService;

    /**
     * Accepts either a local path or any other string. A local path is uploaded first and the
     * resulting media id is converted to an HTTP URL before the profile RPC runs; any other value
     * is sent as the avatar unchanged.
     */
    @Override
    public void updateAvatar(final Callback<Void> callback, final String avatar) {
        // check parameter
        if (TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid avatar");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        // The model is built outside the task and captured by both doRequest and processResult, so
        // processResult reads the avatar value that was actually sent, including one set later by
        // the upload callback.
        final ProfileModel model = new ProfileModel();
        model.openId = mIMContext.getUid();

        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<Void> rpcHandler) {
                // check if local image
                if (Utils.isLocalUrl(avatar)) {
                    // upload local file first
                    mUploadService.uploadFile(avatar, new UploadObserver() {
                        @Override
                        public void onProgress(String requestId, int totalSize,
                                               int uploadSize, final int progress) {
                            // Progress is forwarded on the UI thread with a null first argument,
                            // and it is dropped when the caller passed no callback.
                            if (callback != null) {
                                CallbackUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(null, progress);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(String requestId, String mediaId) {
                            try {
                                // The upload yields a media id rather than a URL, so the id is
                                // converted first. The profile RPC is made through rpcHandler only
                                // after the conversion succeeds.
                                model.avatar = MediaIdManager.transferToHttpUrl(mediaId);
                                mUserRpc.updateUserProfile(model, rpcHandler);
                            } catch (MediaIdEncodingException e) {
                                Log.e("UserService", "Transfer mediaid to url failed");
                                e.printStackTrace();
                                // Conversion failures and upload failures both report error code
                                // 101005 straight to the caller's callback, not to rpcHandler.
                                CallbackUtils.onException(callback, "101005", "Transfer mediaid to url failed");
                            }
                        }

                        @Override
                        public void onFailed(String requestId, int errorCode, String errorDesc) {
                            CallbackUtils.onException(callback, "101005", errorDesc);
                        }
                    });
                } else {
                    model.avatar = avatar;
                    mUserRpc.updateUserProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                // On success the cache is touched only if it already holds this user. A return of
                // 1 from updateAvatar is the only case that posts a changed event, and the event
                // carries the user as re-read from the cache.
                if (rpcResult.success) {
                    UserInfo2 user = mUserCache.getUserByOpenId(model.openId);
                    if (user != null) {
                        int code = mUserCache.updateAvatar(model.openId.longValue(), model.avatar);
                        if (1 == code) {
                            mUserEventPoster.postChanged(mUserCache.getUserByOpenId(model.openId.longValue()));
                        }
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    @Override
    public void updateNickname(final Callback<Void> callback, final String nickname) {
        // check parameter
        if (TextUtils.isEmpty(nickname)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid nickname");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<Void> rpcHandler) {
                // Only openId and nick are set on the model, so the RPC carries just the nickname
                // change.
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.nick = nickname;
                mUserRpc.updateUserProfile(model, rpcHandler);
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    UserInfo2 user = mUserCache.getUserByOpenId(mIMContext.getUid());
                    if (user != null) {
                        int code = mUserCache.updateNickname(user.openId(), nickname);
                        if (1 == code) {
                            mUserEventPoster.postChanged(mUserCache.getUserByOpenId(user.openId()));
                        }
                    }

                    // This sits outside the user != null check, so the auth layer's nickname is
                    // updated whenever the RPC succeeds, even if the user is not cached.
                    AuthService authService = IMEngine.getIMService(AuthService.class);
                    authService.setNickname(nickname);
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * Follows the same flow as updateNickname but for the remark field, and without the
     * AuthService step.
     */
    @Override
    public void updateRemark(final Callback<Void> callback, final String remark) {
        // check parameter
        if (TextUtils.isEmpty(remark)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid remark");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.remark = remark;
                mUserRpc.updateUserProfile(model, rpcHandler);
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    UserInfo2 user = mUserCache.getUserByOpenId(mIMContext.getUid());
                    if (user != null) {
                        int code = mUserCache.updateRemark(user.openId(), remark);
                        if (1 == code) {
                            mUserEventPoster.postChanged(mUserCache.getUserByOpenId(user.openId()));
                        }
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * Adds or replaces a single extension entry. The model carries the full extension map as one
     * JSON string, so the new entry is merged into the cached map before sending.
     */
    @Override
    public void updateExtension(final Callback<Void> callback, final String key, final String value) {

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            CallbackUtils.onException(callback,
                    "101002", "PARAMETER_ERR:  param is null");
            return;
        }
        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<Void> rpcHandler) {
                Map<String, String> ext = new HashMap<String, String>();
                // The cache is read when the task runs. If there is no cached user or no cached
                // extensions, only the new entry is sent. Example: cached {a=1} with key b and
                // value 2 sends {a=1, b=2}, and key a with value 3 sends {a=3}.
                UserInfo2 user = mUserCache.getUserByOpenId(mIMContext.getUid());
                if (user != null && user.extensions != null) {
                    ext.putAll(user.extensions);
                }
                // the new entry replaces an existing value for the same key
                ext.put(key, value);
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.extension = Utils.toJson(ext);
                // The limit applies to the length of the serialized JSON of the merged map. A
                // large cached map can therefore be rejected before any RPC even when the new
                // entry is small, and the rejection goes to the caller's callback, not rpcHandler.
                if (model.extension.length() > 4098) {
                    CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  extension out of size!");
                } else {
                    mUserRpc.updateUserProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    // The cache is updated with only the new entry, not the merged map. Unlike the
                    // profile-field updates, this step does not first check that the user is
                    // cached.
                    int code = mUserCache.updateExtensionEntry(
                            mIMContext.getUid(), key, value);
                    if (1 == code) {
                        mUserEventPoster.postChanged(mUserCache
                                .getUserByOpenId(mIMContext.getUid()));
                    }
                }
                return rpcResult;
            }
        }.start();
    }


    /**
     * Multi-entry form of updateExtension: the same merge, size check and cache update, with every
     * entry of the given map overriding the cached value for its key.
     */
    @Override
    public void updateExtension(final Callback<Void> callback, final Map<String, String> extension) {

        // Only a null or empty map is rejected; empty keys or values inside the map are not
        // checked, unlike the single-entry form.
        if (extension == null || extension.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid param");
            return;
        }
        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }
        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<Void> rpcHandler) {
                Map<String, String> ext = new HashMap<String, String>();
                UserInfo2 user = mUserCache.getUserByOpenId(mIMContext.getUid());
                if (user != null && user.extensions != null) {
                    ext.putAll(user.extensions);
                }
                // the new entries replace existing values for the same keys
                ext.putAll(extension);
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.extension = Utils.toJson(ext);
                if (model.extension.length() > 4098) {
                    CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  extension out of size!");
                } else {
                    mUserRpc.updateUserProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    // The cache receives the caller's map, not the merged one that was sent.
                    int code = mUserCache.updateExtension(
                            mIMContext.getUid(), extension);
                    if (1 == code) {
                        mUserEventPoster.postChanged(mUserCache
                                .getUserByOpenId(mIMContext.getUid()));
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * The call is rejected only when both values are empty, so either one alone may be empty. Both
     * values are still placed on the model, and both cache updates run.
     */
    @Override
    public void updateNickAndAvatar(final Callback<Void> callback, final String nickname, final String avatar) {
        if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  params are null");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.nick = nickname;
                model.avatar = avatar;
                mUserRpc.updateUserProfile(model, rpcHandler);
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    UserInfo2 user = mUserCache.getUserByOpenId(mIMContext.getUid());
                    if (user != null) {
                        int code = mUserCache.updateNickname(user.openId(), nickname);
                        // The two cache return codes are combined with bitwise OR, and an event is
                        // posted only when the result equals 1. Example: returns of 1 and 0
                        // combine to 1 and post; two returns of 0 combine to 0 and post nothing.
                        code |= mUserCache.updateAvatar(user.openId(), avatar);
                        if (1 == code) {
                            mUserEventPoster.postChanged(mUserCache.getUserByOpenId(mIMContext.getUid()));
                        }
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * There is no parameter check, so any argument may be null. Null arguments are left unset on
     * the model, so only the fields supplied are sent; with all of them null the RPC still goes
     * out carrying just the openId.
     */
    @Override
    public void updateProfile(Callback<Void> callback, final User.Gender gender, final Long birthday,
                              final String nickname, final String remark, final String city) {
        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                if (gender != null) {
                    // The gender enum is sent as its typeValue.
                    model.gender = gender.typeValue();
                }
                if (birthday != null) {
                    model.dob = birthday;
                }
                if (nickname != null) {
                    model.nick = nickname;
                }
                if (remark != null) {
                    model.remark = remark;
                }
                if (city != null) {
                    model.city = city;
                }
                mUserRpc.updateUserProfile(model, rpcHandler);
            }

            @Override
            public RpcTask<Void, Void>.Result processResult(RpcTask<Void, Void>.Result rpcResult) {
                if (rpcResult.success) {
                    UserInfo2 user = mUserCache.getUserByOpenId(mIMContext.getUid());
                    if (user != null) {
                        // The cache receives the same possibly-null arguments that shaped the RPC.
                        int code = mUserCache.updateProfile(user.openId(), gender, birthday, nickname, remark, city);
                        if (1 == code) {
                            mUserEventPoster.postChanged(mUserCache.getUserByOpenId(mIMContext.getUid()));
                        }
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * Cache-first lookup by id. A cached user is delivered without any RPC; otherwise the server
     * is queried, and a user it returns is saved to the cache.
     */
    @Override
    public void getUser(final Callback<User> callback, final Long openId) {
        // check parameter
        if (openId == null || openId <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid openId");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, UserInfo2>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<UserInfo2> handler) {
                UserInfo2 user = mUserCache.getUserByOpenId(openId);
                if (user != null) {
                    // The cached user goes to the caller's callback directly, not through handler.
                    CallbackUtils.onSuccess(callback, user);
                } else {
                    mUserRpc.getUserByOpenId(openId, handler);
                }
            }

            @Override
            public RpcTask<Void, UserInfo2>.Result processResult(RpcTask<Void, UserInfo2>.Result rpcResult) {
                if (rpcResult.success) {
                    if (rpcResult.data != null) {

                        // The return code of saveUser decides the event: only 2 posts an added
                        // event. Any other code posts nothing, and this path never posts a changed
                        // event.
                        int code = mUserCache.saveUser(rpcResult.data);
                        if (2 == code) {
                            mUserEventPoster.postAdded(rpcResult.data);
                        }
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * Batch lookup by id. Users found in the cache are kept, only the missing ids are fetched from
     * the server, and cached and fetched users are returned together in one list.
     */
    @Override
    public void listUsers(final Callback<List<User>> callback, final List<Long> openIds) {
        // check parameter
        if (openIds == null || openIds.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  openIds is empty");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        // The caller's list is copied because ids found locally are removed from the copy. users
        // collects the cached hits so that processResult can merge them into the remote result.
        final List<Long> openIdsCopy = new ArrayList<Long>(openIds);
        final List<UserInfo2> users = new ArrayList<UserInfo2>();

        // ListCallbackAdapter wraps the caller's List<User> callback so the task can work with
        // List<UserInfo2>.
        new RpcTask<List<UserInfo2>, List<UserInfo2>>(
                new RequestValidator.ListCallbackAdapter<>(callback)
                , true, true, mIMContext.getExecutor()
        ) {
            @Override
            public void doRequest(List<UserInfo2> localUsers, Callback<List<UserInfo2>> remoteHandler) {
                handleLocalResult(localUsers, remoteHandler);
            }

            @Override
            public List<UserInfo2> buildRequestParam() {
                return loadLocalUsers();
            }

            public List<UserInfo2> loadLocalUsers() {
                return mUserCache.getUsersByOpenIds(openIdsCopy);
            }

            public void handleLocalResult(List<UserInfo2> localList, Callback<List<UserInfo2>> rpcHandler) {
                // Whether every id was found locally is judged by count alone: if the cache
                // returns as many users as ids remain, the result is delivered without an RPC.
                // Example: ids [5, 7, 9] with cached users 5 and 9 gives 2 != 3, so users becomes
                // [5, 9], the copy becomes [7], and only 7 is requested remotely.
                if (localList != null && localList.size() == openIdsCopy.size()) {
                    ArrayList<User> allLocalList = new ArrayList<User>();
                    allLocalList.addAll(localList);
                    CallbackUtils.onSuccess(callback, allLocalList);
                } else {
                    if (localList != null) {
                        users.addAll(localList);

                        for (User u : localList) {
                            // Long.valueOf makes this a by-value removal of the first matching id,
                            // so each cached user drops one occurrence from the remote request.
                            openIdsCopy.remove(Long.valueOf(u.openId()));
                        }
                    }

                    mUserRpc.getUsersByOpenIds(openIdsCopy, rpcHandler);
                }
            }

            @Override
            public RpcTask<List<UserInfo2>, List<UserInfo2>>.Result processResult(
                    RpcTask<List<UserInfo2>, List<UserInfo2>>.Result rpcResult) {
                if (rpcResult.success) {
                    // Users fetched remotely go through addUsers, and an added event is posted for
                    // whatever list addUsers returns. The cached hits are then appended after the
                    // remote users; continuing the example, a remote [7] becomes [7, 5, 9].
                    ArrayList<User> adds = mUserCache.addUsers(rpcResult.data);

                    if (adds != null) {
                        mUserEventPoster.postAdded(adds);
                    }

                    rpcResult.data.addAll(users);
                } else {
                    // When the RPC fails but some users were cached, the failure is turned into a
                    // success carrying only those cached users, so the caller gets a partial list
                    // instead of an error. With no cached hits the failure passes through
                    // unchanged.
                    if (!users.isEmpty()) {
                        rpcResult.success = true;
                        rpcResult.data = users;
                    }
                }

                return rpcResult;
            }

        }.start();
    }

    /**
     * Follows the same cache-first flow as the lookup by id, keyed by mobile number and using the
     * same saveUser return-code rule.
     */
    @Override
    public void getUser(final Callback<User> callback, final String mobile) {
        // check parameter
        if (TextUtils.isEmpty(mobile)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  invalid mobile");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, UserInfo2>(callback, false, true, mIMContext.getExecutor()) {
            @Override
            public void doRequest(Void param, final Callback<UserInfo2> handler) {
                UserInfo2 user = mUserCache.getUserByMobile(mobile);
                if (user != null) {
                    CallbackUtils.onSuccess(callback, user);
                } else {
                    mUserRpc.getUserByMobile(mobile, handler);
                }
            }

            @Override
            public RpcTask<Void, UserInfo2>.Result processResult(RpcTask<Void, UserInfo2>.Result rpcResult) {
                if (rpcResult.success) {
                    if (rpcResult.data != null) {
                        int code = mUserCache.saveUser(rpcResult.data);
                        if (2 == code) {
                            mUserEventPoster.postAdded(rpcResult.data);
                        }
                    }
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * Mobile-number form of the batch lookup. isCreateNew is passed only to the server request for
     * the numbers not found locally.
     */
    @Override
    public void listUsers(final Callback<List<User>> callback, final List<String> mobiles, final boolean isCreateNew) {
        // check parameter
        if (mobiles == null || mobiles.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR:  mobiles is empty");
            return;
        }

        // check login
        if (!RequestValidator.checkLogin(callback, mIMContext)) {
            return;
        }

        final List<String> mobilesCopy = new ArrayList<String>(mobiles);
        final List<UserInfo2> users = new ArrayList<UserInfo2>();

        new RpcTask<List<UserInfo2>, List<UserInfo2>>(
                new RequestValidator.ListCallbackAdapter<>(callback)
                , true, true, mIMContext.getExecutor()
        ) {
            @Override
            public void doRequest(List<UserInfo2> localUsers, Callback<List<UserInfo2>> remoteHandler) {
                handleLocalResult(localUsers, remoteHandler);
            }

            @Override
            public List<UserInfo2> buildRequestParam() {
                return loadLocalUsers();
            }

            public List<UserInfo2> loadLocalUsers() {
                return mUserCache.getUsersByMobiles(mobilesCopy);
            }

            public void handleLocalResult(List<UserInfo2> localList, Callback<List<UserInfo2>> rpcHandler) {
                if (localList != null && localList.size() == mobilesCopy.size()) {
                    ArrayList<User> allLocalList = new ArrayList<User>();
                    allLocalList.addAll(localList);
                    CallbackUtils.onSuccess(callback, allLocalList);
                } else {
                    if (localList != null) {
                        users.addAll(localList);

                        for (User u : localList) {
                            // Removes the first equal number, so each cached user drops one
                            // occurrence from the remote request.
                            mobilesCopy.remove(u.mobile());
                        }
                    }

                    mUserRpc.getUsersByMobiles(mobilesCopy, Boolean.valueOf(isCreateNew), rpcHandler);
                }
            }

            @Override
            public RpcTask<List<UserInfo2>, List<UserInfo2>>.Result processResult(
                    RpcTask<List<UserInfo2>, List<UserInfo2>>.Result rpcResult) {
                // Uses the same addUsers event, appending of cached hits and partial-success
                // fallback as the batch lookup by id.
                if (rpcResult.success) {
                    ArrayList<User> adds = mUserCache.addUsers(rpcResult.data);

                    if (adds != null) {
                        mUserEventPoster.postAdded(adds);
                    }

                    rpcResult.data.addAll(users);
                } else {
                    if (!users.isEmpty()) {
                        rpcResult.success = true;
                        rpcResult.data = users;
                    }
                }

                return rpcResult;
            }

        }.start();
    }

    /**
     * Listeners are held by the event poster, which receives the added and changed events posted
     * by the methods above.
     */
    @Override
    public void addUserListener(UserListener listener) {
        mUserEventPoster.addListener(listener);
    }

    @Override
    public void removeUserListener(UserListener listener) {
        mUserEventPoster.removeListener(listener);
    }
}
