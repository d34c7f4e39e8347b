/*
 * Keeps locally cached user profiles in line with the version tags carried by server models, and
 * turns member, unread-member and read-status models into Member, UnreadMember and MessageReceiver
 * objects. Each public path branches on IMConstants.USER_AVAILABLE. When it is false, users are
 * built from only openId and tag, with no network call. When it is true, cached users are reused
 * by version, the rest are fetched with UserRpc.getUsersByOpenIds, and results are written to
 * UserCache through saveUsers and announced through UserEventPoster. The getX methods answer only
 * through their callback, either before returning or from the RPC callback, and fetched users are
 * saved afterwards on the IMContext executor.
 */
package com.alibaba.wukong.im.user;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.IMConstants;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.UnreadMember;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.utils.Utils;

import image.GroupMember;
import image.MessageReader2;
import image.UnreadGroupMember;
import image.UserInfo2;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * There is one shared instance. Its four dependencies are set by field injection after
 * construction, so they are null until the injector has run.
 */
@Singleton
public class UserConverter {

    @Inject
    protected IMContext mIMContext;

    @Inject
    protected UserRpc mUserRpc;

    @Inject
    protected UserCache mUserCache;

    @Inject
    protected UserEventPoster mUserEventPoster;

    /**
     * Id 0 is ignored. The tag is the server's version for the user. synchronized serializes this
     * cache read-then-write with refreshUsers.
     */
    public synchronized void refreshUser(long id, long tag) {
        if (id == 0)
            return;

        UserInfo2 oldUserObject = mUserCache.getUserByOpenId(id);

        if (!IMConstants.USER_AVAILABLE) {
            if (oldUserObject == null) {
                // With user fetching off, a placeholder holding only openId and version stands in
                // for the profile.
                UserInfo2 u = new UserInfo2();
                u.openId = id;
                u.version = tag;

                // The added event is posted only when saveUser reports a positive count.
                if (mUserCache.saveUser(u) > 0) {
                    mUserEventPoster.postAdded(u);
                }
            } else if (tag > oldUserObject.version()) {
                oldUserObject.version = tag;
                if (mUserCache.saveUser(oldUserObject) > 0) {
                    mUserEventPoster.postChanged(oldUserObject);
                }
            }
        } else {
            // A fetch is needed when the user is absent or the tag is newer. It is asynchronous,
            // so the cache is updated later in fetchUsers' callback, outside this lock.
            if (oldUserObject == null || tag > oldUserObject.version()) {
                List<Long> ids = new ArrayList<Long>();
                ids.add(id);

                fetchUsers(ids);
            }
        }
    }

    /**
     * Batch form of refreshUser. A null or empty collection does nothing.
     */
    public synchronized void refreshUsers(Collection<OpenIdExModel> idExs) {
        if (idExs == null || idExs.isEmpty()) {
            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            ArrayList<UserInfo2> allList = new ArrayList<UserInfo2>();
            ArrayList<User> addList = new ArrayList<User>();
            ArrayList<User> updateList = new ArrayList<User>();

            UserInfo2 oldUser;

            for (OpenIdExModel idEx : idExs) {
                // Entries without an openId are skipped here.
                if (idEx == null || idEx.openId == null)
                    continue;

                oldUser = mUserCache.getUserByOpenId(idEx.openId);
                if (oldUser == null) {
                    UserInfo2 u = new UserInfo2();
                    u.openId = idEx.openId;
                    // The boxed tag goes through Utils.longValue, the same conversion used in the
                    // comparison below.
                    u.version = Utils.longValue(idEx.tag);
                    addList.add(u);
                    allList.add(u);
                } else if (Utils.longValue(idEx.tag) > oldUser.version()) {
                    oldUser.version = Utils.longValue(idEx.tag);
                    updateList.add(oldUser);
                    allList.add(oldUser);
                }
            }

            // allList holds both new and updated users, so one cache write covers them. Events are
            // posted only after that call returns, split into added and changed.
            mUserCache.addUsers(allList);

            if (!addList.isEmpty()) {
                mUserEventPoster.postAdded(addList);
            }

            if (!updateList.isEmpty()) {
                mUserEventPoster.postChanged(updateList);
            }
        } else {
            List<Long> ids = new ArrayList<Long>();
            UserInfo2 oldUser;
            for (OpenIdExModel idEx : idExs) {
                if (idEx.openId == null || idEx.openId == 0) {
                    continue;
                }

                oldUser = mUserCache.getUserByOpenId(idEx.openId);
                // A cached user whose version is at least the tag is skipped. For example, cached
                // 3 with tag 3 is skipped, and tag 4 or a missing user is fetched.
                if (oldUser != null && Utils.longValue(idEx.tag) <= oldUser.version()) {
                    continue;
                }

                ids.add(idEx.openId);
            }

            // One RPC covers the whole batch.
            if (!ids.isEmpty()) {
                fetchUsers(ids);
            }
        }
    }

    /**
     * Progress reports are ignored. On success the result goes through saveUsers. On failure it is
     * only logged, so the cache keeps its old entries and no event is posted.
     */
    private void fetchUsers(List<Long> ids) {
        mUserRpc.getUsersByOpenIds(ids, new Callback<List<UserInfo2>>() {
            @Override
            public void onProgress(List<UserInfo2> data, int progress) {
            }

            @Override
            public void onSuccess(List<UserInfo2> data) {
                saveUsers(data);
            }

            @Override
            public void onException(String code, String reason) {
                Log.e("UserConverter", "get user profile err. " + code + " " + reason);
            }
        });
    }

    /**
     * Each non-null user is classed as added or changed by whether the cache held its openId
     * before the write. The classification must happen before addUsers, or every user would look
     * existing. Changed events are posted without comparing versions.
     */
    private void saveUsers(List<UserInfo2> users) {
        ArrayList<User> addList = new ArrayList<User>();
        ArrayList<User> updateList = new ArrayList<User>();
        UserInfo2 oldUserObject;

        for (UserInfo2 user : users) {
            if (user != null) {
                oldUserObject = mUserCache.getUserByOpenId(user.openId);
                if (oldUserObject == null) {
                    addList.add(user);
                } else {
                    updateList.add(user);
                }
            }
        }

        mUserCache.addUsers(users);

        if (!addList.isEmpty()) {
            mUserEventPoster.postAdded(addList);
        }

        if (!updateList.isEmpty()) {
            mUserEventPoster.postChanged(updateList);
        }
    }

    /**
     * Null or empty input answers onSuccess(null), not an empty list. With fetching off, each
     * model is converted directly by toMember without reading the cache.
     */
    public void getMembers(List<MemberRoleModel> roleModels, Callback<List<Member>> callback) {
        if (roleModels == null || roleModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }

            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            List<Member> members = new ArrayList<Member>();

            for (MemberRoleModel roleModel : roleModels) {
                members.add(toMember(roleModel));
            }

            if (callback != null) {
                callback.onSuccess(members);
            }
        } else {
            final List<Member> members = new ArrayList<Member>();
            List<Long> ids = new ArrayList<Long>();
            UserInfo2 user;
            final Map<Long, Integer> openIdAndRoleMap = new HashMap<Long, Integer>();

            for (MemberRoleModel roleModel : roleModels) {
                // Models without an openIdEx, or with a null or zero openId, are left out of the
                // result.
                if (roleModel.openIdEx == null || roleModel.openIdEx.openId == null || roleModel.openIdEx.openId == 0) {
                    continue;
                }

                user = mUserCache.getUserByOpenId(roleModel.openIdEx.openId);
                // A cached user is reused only when its version equals the tag exactly. For cached
                // 5, both tag 6 and tag 4 trigger a fetch.
                if (user != null && Utils.longValue(roleModel.openIdEx.tag) == user.version()) {
                    GroupMember member = new GroupMember();
                    member.user = user;
                    member.roleType = Member.RoleType.fromValue(roleModel.role);

                    members.add(member);

                    continue;
                }

                ids.add(roleModel.openIdEx.openId);

                // The role is kept by openId because fetched users come back without it. If an
                // openId repeats, the later role replaces the earlier one.
                openIdAndRoleMap.put(roleModel.openIdEx.openId, roleModel.role);
            }

            // When every member was a cache hit, the callback runs on the caller's thread before
            // this method returns.
            if (ids.isEmpty()) {
                if (callback != null) {
                    callback.onSuccess(members);
                }
            } else {
                mUserRpc.getUsersByOpenIds(ids, new Callback<List<UserInfo2>>() {
                    @Override
                    public void onProgress(List<UserInfo2> data, int progress) {
                    }

                    @Override
                    public void onSuccess(final List<UserInfo2> users) {
                        // Cache hits come first in input order, then fetched users in response
                        // order, so the result order can differ from the input order.
                        for (UserInfo2 user : users) {
                            if (user != null) {
                                GroupMember member = new GroupMember();
                                member.user = user;
                                member.roleType = Member.RoleType.fromValue(openIdAndRoleMap
                                        .get(user.openId()));

                                members.add(member);
                            }
                        }
                        // The callback is answered before saving. The cache write and its events
                        // then run on the IMContext executor, so they do not hold up the caller.
                        if (callback != null) {
                            callback.onSuccess(members);
                        }

                        // save those users
                        mIMContext.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                saveUsers(users);
                            }
                        });
                    }

                    @Override
                    public void onException(String code, String reason) {
                        // On failure the cache hits already collected are dropped, and the
                        // callback gets only the exception.
                        Log.e("UserConverter", "get user profile error. " + code + " " + reason);
                        if (callback != null) {
                            callback.onException(code, reason);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same cache-or-fetch flow as getMembers, with each member's read status kept in place of a
     * role.
     */
    public void getUnreadMembers(
            List<UnReadMemberModel> memberModels, Callback<List<UnreadMember>> callback) {
        if (memberModels == null || memberModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }

            return;
        }

        final List<UnreadMember> unreadMembers = new ArrayList<UnreadMember>();

        if (!IMConstants.USER_AVAILABLE) {
            for (UnReadMemberModel model : memberModels) {
                unreadMembers.add(toUnreadMember(model));
            }

            if (callback != null) {
                callback.onSuccess(unreadMembers);
            }
        } else {
            List<Long> ids = new ArrayList<Long>();
            UserInfo2 user;
            final Map<Long, Integer> openIdAndStatusMap = new HashMap<Long, Integer>();

            for (UnReadMemberModel model : memberModels) {
                if (model.openIdEx == null) {
                    continue;
                }

                // The boxed openId is converted first, so a model with openId 0 is skipped.
                long openId = Utils.longValue(model.openIdEx.openId);
                if (openId == 0) {
                    continue;
                }

                user = mUserCache.getUserByOpenId(openId);
                if (user != null && Utils.longValue(model.openIdEx.tag) == user.version()) {
                    UnreadGroupMember member = new UnreadGroupMember();
                    member.user = user;
                    member.readStatus = Message.ReadStatus.fromValue(Utils.intValue(model.status));
                    unreadMembers.add(member);

                    continue;
                }

                ids.add(openId);
                // The raw status is stored as an int and turned into a ReadStatus with fromValue
                // once the user arrives.
                openIdAndStatusMap.put(openId, Utils.intValue(model.status));
            }

            if (ids.isEmpty()) {
                if (callback != null) {
                    callback.onSuccess(unreadMembers);
                }
            } else {
                mUserRpc.getUsersByOpenIds(ids, new Callback<List<UserInfo2>>() {
                    @Override
                    public void onProgress(List<UserInfo2> data, int progress) {
                    }

                    @Override
                    public void onSuccess(final List<UserInfo2> users) {
                        for (UserInfo2 user : users) {
                            if (user != null) {
                                UnreadGroupMember member = new UnreadGroupMember();
                                member.user = user;
                                member.readStatus = Message.ReadStatus.fromValue(openIdAndStatusMap.get(user.openId()));

                                unreadMembers.add(member);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(unreadMembers);
                        }

                        // save those users
                        mIMContext.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                saveUsers(users);
                            }
                        });
                    }

                    @Override
                    public void onException(String code, String reason) {
                        Log.e("UserConverter", "get user profile error. " + code + " " + reason);
                        if (callback != null) {
                            callback.onException(code, reason);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null when the model or its openIdEx is null. The user carries only openId and
     * version, with no fetched profile.
     */
    public static Member toMember(MemberRoleModel model) {
        if (model == null || model.openIdEx == null) {
            return null;
        }

        GroupMember obj = new GroupMember();
        obj.user = toUser(model.openIdEx);
        obj.roleType = Member.RoleType.fromValue(model.role);

        return obj;
    }

    public static UnreadMember toUnreadMember(UnReadMemberModel model) {
        if (model == null || model.openIdEx == null) {
            return null;
        }

        UnreadGroupMember obj = new UnreadGroupMember();
        obj.user = toUser(model.openIdEx);
        obj.readStatus = Message.ReadStatus.fromValue(Utils.intValue(model.status));
        // The openId is also copied onto the member itself, not just onto its user.
        obj.openId = (model.openIdEx == null) ? 0 : Utils.longValue(model.openIdEx.openId);

        return obj;
    }

    public static MessageReceiver toMessageReceiver(MemberMessageStatusModel model) {
        if (model == null || model.openIdEx == null) {
            return null;
        }

        MessageReader2 obj = new MessageReader2();
        obj.user = toUser(model.openIdEx);
        obj.readStatus = toReadStatus(model);

        return obj;
    }

    /**
     * The default is UNDELIVERED. A status equal to READ's typeValue wins. Otherwise a reachStatus
     * of 2 gives UNREAD, and any other value stays UNDELIVERED. For example, status READ with
     * reachStatus 0 gives READ, and a non-read status with reachStatus 2 gives UNREAD.
     */
    private static Message.ReadStatus toReadStatus(MemberMessageStatusModel model) {
        Message.ReadStatus readStatus = Message.ReadStatus.UNDELIVERED;

        if (model == null) {
            return readStatus;
        }

        int status = Utils.intValue(model.status);
        int reachStatus = Utils.intValue(model.reachStatus);

        if (status == Message.ReadStatus.READ.typeValue()) {
            readStatus = Message.ReadStatus.READ;
        } else if (reachStatus == 2) {
            readStatus = Message.ReadStatus.UNREAD;
        }

        return readStatus;
    }

    /**
     * A null model gives a null user, which toMember and the other converters pass through as the
     * member's user.
     */
    private static UserInfo2 toUser(OpenIdExModel model) {
        UserInfo2 user;

        if (model == null) {
            user = null;
        } else {
            user = new UserInfo2();
            user.openId = Utils.longValue(model.openId);
            user.version = Utils.longValue(model.tag);
        }
        return user;
    }

    /**
     * Same cache-or-fetch flow as getMembers, with the read status derived by toReadStatus in
     * place of a role.
     */
    public void getMessageReceivers(List<MemberMessageStatusModel> memberModels,
                                    Callback<List<MessageReceiver>> callback) {
        if (memberModels == null || memberModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }

            return;
        }

        if (!IMConstants.USER_AVAILABLE) {
            List<MessageReceiver> members = new ArrayList<MessageReceiver>();

            for (MemberMessageStatusModel model : memberModels) {
                members.add(toMessageReceiver(model));
            }

            if (callback != null) {
                callback.onSuccess(members);
            }
        } else {
            final List<MessageReceiver> members = new ArrayList<MessageReceiver>();
            List<Long> ids = new ArrayList<Long>();
            UserInfo2 user;
            final Map<Long, Integer> openIdAndStatusMap = new HashMap<Long, Integer>();

            for (MemberMessageStatusModel model : memberModels) {
                if (model.openIdEx == null) {
                    continue;
                }

                long openId = Utils.longValue(model.openIdEx.openId);
                if (openId == 0) {
                    continue;
                }
                user = mUserCache.getUserByOpenId(openId);
                if (user != null && Utils.longValue(model.openIdEx.tag) == user.version()) {
                    MessageReader2 member = new MessageReader2();
                    member.user = user;
                    member.readStatus = toReadStatus(model);
                    members.add(member);
                    continue;
                }

                ids.add(openId);
                // The status is worked out by toReadStatus before the fetch and stored as its
                // typeValue. The callback turns it back into an enum with fromValue, so cache hits
                // and fetched users use the same mapping.
                openIdAndStatusMap.put(openId, toReadStatus(model).typeValue());
            }

            if (ids.isEmpty()) {
                if (callback != null) {
                    callback.onSuccess(members);
                }
            } else {
                mUserRpc.getUsersByOpenIds(ids, new Callback<List<UserInfo2>>() {
                    @Override
                    public void onProgress(List<UserInfo2> data, int progress) {
                    }

                    @Override
                    public void onSuccess(final List<UserInfo2> users) {
                        for (UserInfo2 user : users) {
                            if (user != null) {
                                MessageReader2 member = new MessageReader2();
                                member.user = user;
                                member.readStatus = Message.ReadStatus.fromValue(openIdAndStatusMap.get(user.openId()));
                                members.add(member);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(members);
                        }

                        // save those users
                        mIMContext.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                saveUsers(users);
                            }
                        });
                    }

                    @Override
                    public void onException(String code, String reason) {
                        Log.w("UserConverter", "get user profile error. " + code + " " + reason);
                        if (callback != null) {
                            callback.onException(code, reason);
                        }
                    }
                });
            }
        }
    }
}
