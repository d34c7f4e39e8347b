/*
 * Keeps up to 512 UserInfo2 records in memory in front of UserDB, using an access-ordered
 * LinkedHashMap as a least-recently-used cache keyed by openId. Every public method takes the
 * write lock and calls ensureCacheLoaded, which fills the map from the database's recent users on
 * first use after construction or clear. Lookups return copies, and on a cache miss they fall back
 * to the database and cache the loaded row. Most updates write the database first and then patch
 * the cached object in place; the extension updates instead merge into the cached map and persist
 * the merged result. They report 0 when nothing was done.
 */
package com.alibaba.wukong.im.user;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.im.User;

import image.UserInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserCache {
    /**
     * Set by the injection adapter after the constructor returns, so it is null inside the
     * constructor; all database calls happen later, under the lock.
     */
    @Inject
    protected UserDB mUserDB;

    /**
     * Stays false until ensureCacheLoaded fills the map; clear sets it back so the next call
     * reloads from the database. Only read or written under the write lock.
     */
    private boolean cacheLoaded = false;

    /**
     * Limits both the number of cached entries and the number of recent users preloaded from the
     * database.
     */
    private final int maxCacheSize = 512;
    private LinkedHashMap<Long, UserInfo2> cache;

    /**
     * Only the write lock is ever taken, because even lookups reorder the access-ordered map and
     * may insert entries fetched from the database.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    @Inject
    protected UserCache() {
        // Sizes the table so that 512 entries stay under the 0.75 load factor: ceil(512 / 0.75) +
        // 1 = 683 + 1 = 684, so the map does not rehash before eviction starts.
        int cap = (int) Math.ceil(maxCacheSize / 0.75f) + 1;
        // access-ordered map that evicts the least recently used user
        cache = new LinkedHashMap<Long, UserInfo2>(cap, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Checked after each put: when an insert brings the size to 513, the least
                // recently accessed entry is dropped, so the map never holds more than 512.
                return cache.size() > maxCacheSize;
            }
        };
    }

    /**
     * Empties only the in-memory map; the database is untouched and is read again on the next
     * access.
     */
    public void clear() {
        try {
            lock.writeLock().lock();
            if (cache != null) {
                cache.clear();
            }
            cacheLoaded = false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold the write lock. If getRecentUsers throws, cacheLoaded stays false, so the
     * next call retries. Users with the same openId overwrite each other, and the last one wins.
     * Returns true on every path.
     */
    private boolean ensureCacheLoaded() {
        if (!cacheLoaded) {
            List<UserInfo2> users = mUserDB.getRecentUsers(maxCacheSize);
            if (cache != null) {
                cache.clear();
            }
            for (UserInfo2 u : users) {
                cache.put(u.openId(), u);
            }
            cacheLoaded = true;
        }

        return true;
    }

    /**
     * Rejects null and openId 0. Stores a copy, so later changes the caller makes to its object do
     * not reach the cache. Returns 0 if the database saved nothing, 1 if a cached entry was
     * replaced, and 2 if the user was new to the cache.
     */
    public int saveUser(UserInfo2 user) {
        if (user == null || user.openId() == 0L) {
            return 0;
        }

        try {
            user = user.copy();
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                int count = mUserDB.saveUser(user);
                if (count == 0) {
                    return 0;
                }

                // add or replace user into cache
                if (cache.containsKey(user.openId())) {
                    // Removing before the put leaves the replaced entry at the most-recently-used
                    // end.
                    cache.remove(user.openId());
                    cache.put(user.openId(), user);
                    return 1;
                } else {
                    cache.put(user.openId(), user);
                    return 2;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }

        return 0;
    }

    /**
     * Persists the whole batch, then caches a copy of each user. Returns the caller's own objects
     * for users not cached before. It returns null for empty input or when the database saves
     * nothing. With duplicate openIds, for example two users with id 7 and neither cached, only
     * the first is reported as new, while the cache ends up holding a copy of the second.
     */
    public ArrayList<User> addUsers(List<UserInfo2> users) {
        if (users == null || users.isEmpty()) {
            return null;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                int count = mUserDB.saveUsers(users);
                if (count <= 0) {
                    return null;
                }

                ArrayList<User> newbies = new ArrayList<User>();
                for (UserInfo2 u : users) {
                    // add or replace user into cache
                    if (!cache.containsKey(u.openId())) {
                        newbies.add(u);
                    }
                    // The copy is made after the membership check, so the returned list holds the
                    // caller's instances while the cache keeps its own.
                    u = u.copy();
                    cache.put(u.openId(), u);
                }
                return newbies;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return null;
    }

    /**
     * Ids of 0 or below return null. On a hit it returns a copy. On a miss it caches the database
     * row itself and returns a copy of it, so callers never hold the cached instance.
     */
    public UserInfo2 getUserByOpenId(long openId) {
        if (openId > 0L) {
            try {
                lock.writeLock().lock();
                if (ensureCacheLoaded()) {
                    UserInfo2 user = cache.get(openId);
                    if (user != null) {
                        return user.copy();
                    } else {
                        user = mUserDB.getByOpenId(openId);
                        if (user == null) {
                            return null;
                        }

                        // Note, this should not happen!
                        Log.i("UserCache", "user cache & db is out of sync in queryUserByOpenId");
                        cache.put(openId, user);
                        return user.copy();
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return null;
    }

    /**
     * Null ids are skipped, and ids found in neither the cache nor the database are left out. The
     * result keeps the input order and can be shorter than the input. Unlike the single lookup,
     * there is no positive-id check here.
     */
    public List<UserInfo2> getUsersByOpenIds(List<Long> openIds) {
        if (openIds == null || openIds.isEmpty()) {
            return null;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                List<UserInfo2> userList = new ArrayList<UserInfo2>();
                for (Long openId : openIds) {
                    if (null == openId) continue;
                    UserInfo2 user = cache.get(openId);
                    if (user != null) {
                        userList.add(user.copy());
                    } else {
                        UserInfo2 userInfo2 = mUserDB.getByOpenId(openId);
                        if (null != userInfo2) {
                            Log.i("UserCache", "user cache & db is out of sync in queryUserByOpenIds");
                            cache.put(openId, userInfo2);
                            userList.add(userInfo2.copy());
                        }
                    }
                }
                return userList;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return null;
    }

    /**
     * The map is keyed by openId, so a mobile lookup scans the cache. A database hit is cached
     * under that user's openId.
     */
    public UserInfo2 getUserByMobile(String m) {
        if (!TextUtils.isEmpty(m)) {
            try {
                lock.writeLock().lock();
                if (ensureCacheLoaded()) {
                    UserInfo2 user = findCachedUserByMobile(m);
                    if (user != null) {
                        return user.copy();
                    } else {
                        user = mUserDB.getByMobile(m);
                        if (user == null) {
                            return null;
                        }

                        // Note, this should not happen!
                        Log.i("UserCache", "user cache & db is out of sync in queryUserByMobile");
                        cache.put(user.openId(), user);
                        return user.copy();
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return null;
    }

    /**
     * Each mobile is resolved as in getUserByMobile. Mobiles not found anywhere are omitted, so
     * the result can be shorter than the input.
     */
    public List<UserInfo2> getUsersByMobiles(List<String> mobiles) {
        if (mobiles == null || mobiles.isEmpty()) {
            return null;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                List<UserInfo2> userList = new ArrayList<UserInfo2>();
                for (String mobile : mobiles) {
                    UserInfo2 user = findCachedUserByMobile(mobile);
                    if (user != null) {
                        userList.add(user.copy());
                    } else {
                        UserInfo2 userInfo2 = mUserDB.getByMobile(mobile);
                        if (null != userInfo2) {
                            Log.i("UserCache", "user cache & db is out of sync in queryUserByMobiles");
                            cache.put(userInfo2.openId(), userInfo2);
                            userList.add(userInfo2.copy());
                        }
                    }
                }
                return userList;
            }
        } finally {
            lock.writeLock().unlock();
        }

        return null;
    }

    /**
     * Linear scan over at most 512 values, visiting the least recently used entries first, and
     * stopping at the first matching mobile. The cache.get marks the entry as recently used, which
     * changes the map's structure. The break right after it keeps the iterator from being advanced
     * over a modified map, which would throw ConcurrentModificationException.
     */
    private UserInfo2 findCachedUserByMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }
        UserInfo2 ret = null;
        for (UserInfo2 u : cache.values()) {
            if (mobile.equals(u.mobile())) {
                ret = cache.get(u.openId());
                break;
            }
        }
        return ret;
    }

    /**
     * Negative ids and empty avatars return 0, but id 0 passes. The database is updated first; if
     * it reports no rows, the cache is left unchanged.
     */
    public int updateAvatar(long openId, String avatar) {
        if (openId < 0L || TextUtils.isEmpty(avatar)) {
            return 0;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                int count = mUserDB.updateAvatar(openId, avatar);
                if (count == 0) {
                    return 0;
                }

                UserInfo2 user = cache.get(openId);
                if (user == null) {
                    // Note, this should not happen!
                    Log.i("UserCache", "memory cache & db is out of sync in update avatar");
                    user = mUserDB.getByOpenId(openId);
                    cache.put(openId, user);
                }
                if (user == null) {
                    return 0;
                }
                // Patches the cached object in place. Copies already handed out keep the old
                // value.
                user.avatar = avatar;
                return 1;
            } else {
                return 0;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same flow as updateAvatar, applied to the nickname.
     */
    public int updateNickname(long openId, String nickname) {
        if (openId < 0L || TextUtils.isEmpty(nickname)) {
            return 0;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                int count = mUserDB.updateNickname(openId, nickname);
                if (count == 0) {
                    return 0;
                }

                UserInfo2 user = cache.get(openId);
                if (user == null) {
                    // Note, this should not happen!
                    Log.i("UserCache", "memory cache & db is out of sync in update nickname");
                    user = mUserDB.getByOpenId(openId);
                    cache.put(openId, user);
                }
                if (user == null) {
                    return 0;
                }
                user.nickname = nickname;
                return 1;
            } else {
                return 0;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same flow as updateAvatar, applied to the remark.
     */
    public int updateRemark(long openId, String remark) {
        if (openId < 0L || TextUtils.isEmpty(remark)) {
            return 0;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                int count = mUserDB.updateRemark(openId, remark);
                if (count == 0) {
                    return 0;
                }

                UserInfo2 user = cache.get(openId);
                if (user == null) {
                    // Note, this should not happen!
                    Log.i("UserCache", "memory cache & db is out of sync in update avatar");
                    user = mUserDB.getByOpenId(openId);
                    cache.put(openId, user);
                }
                if (user == null) {
                    return 0;
                }
                user.remark = remark;
                return 1;
            } else {
                return 0;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Works in the opposite order to the other updates. It finds or loads the cached user, merges
     * ext into its extensions, and then persists the whole merged map. For example, cached {a=1}
     * merged with {a=2, b=3} sends {a=2, b=3} to updateExtension.
     */
    public int updateExtension(long openId, Map<String, String> ext) {
        if (openId < 0L || ext == null || ext.isEmpty()) {
            return 0;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                UserInfo2 user = cache.get(openId);
                if (user == null) {
                    // Note, this should not happen!
                    Log.i("UserCache", "memory cache & db is out of sync in update avatar");
                    user = mUserDB.getByOpenId(openId);
                    if (user != null) {
                        cache.put(openId, user);
                    }
                }
                if (user == null) {
                    return 0;
                }

                if (user.extensions == null) {
                    // Created on demand so the merge has a map to write into.
                    user.extensions = new HashMap<String, String>();
                }
                user.extensions.putAll(ext);

                int count = mUserDB.updateExtension(openId, user.extensions);
                if (count == 0) {
                    return 0;
                }

                return 1;
            } else {
                return 0;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Single-key form of updateExtension. Both key and val must be non-empty, and the full
     * extensions map is still persisted.
     */
    public int updateExtensionEntry(long openId, String key, String val) {
        if (openId < 0L || TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
            return 0;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                UserInfo2 user = cache.get(openId);
                if (user == null) {
                    // Note, this should not happen!
                    Log.i("UserCache", "memory cache & db is out of sync in update avatar");
                    user = mUserDB.getByOpenId(openId);
                    if (user != null) {
                        cache.put(openId, user);
                    }
                }
                if (user == null) {
                    return 0;
                }

                if (user.extensions == null) {
                    user.extensions = new HashMap<String, String>();
                }
                user.extensions.put(key, val);

                int count = mUserDB.updateExtension(openId, user.extensions);
                if (count == 0) {
                    return 0;
                }

                return 1;
            } else {
                return 0;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Only a negative id is rejected; any argument may be null or empty. Such arguments leave the
     * matching cached field unchanged, while the database call receives them as given. Gender is
     * cached as its typeValue().
     */
    public int updateProfile(long openId, User.Gender gender, Long bday, String nickName, String remark,
            String city) {
        if (openId < 0L) {
            return 0;
        }

        try {
            lock.writeLock().lock();
            if (ensureCacheLoaded()) {
                int count = mUserDB.updateProfile(openId, gender, bday, nickName, remark, city);
                if (count == 0) {
                    return 0;
                }

                UserInfo2 user = cache.get(openId);
                if (user == null) {
                    // Note, this should not happen!
                    Log.i("UserCache", "memory cache & db is out of sync in update nickname");
                    user = mUserDB.getByOpenId(openId);
                    cache.put(openId, user);
                }
                if (user == null) {
                    return 0;
                }
                if (gender != null) {
                    user.gender = gender.typeValue();
                }
                if (bday != null) {
                    user.birthday = bday;
                }
                if (!TextUtils.isEmpty(nickName)) {
                    user.nickname = nickName;
                }
                if (!TextUtils.isEmpty(remark)) {
                    user.remark = remark;
                }

                if (!TextUtils.isEmpty(city)) {
                    user.city = city;
                }
                return 1;
            } else {
                return 0;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
