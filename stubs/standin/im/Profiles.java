package standin.im;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.idl.im.models.CloudSettingPushModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.users.UserStore;

/**
 * Stand-in IM server (stubs/): the UserI, CloudSettingI and AppStatus domains. A profile is the
 * user of the shared user store (name as nick, sex, avatar) with the changes the user made through
 * updateUserProfile on top; its version (ProfileModel.ver, the tag of OpenIdExModel) counts them.
 * Cloud settings are kept per user with a version that counts the updates; an update is pushed
 * (/s/setting) to the user's other links. Kept in memory.
 */
public class Profiles {

    private final Map<Long, ProfileModel> changes = new HashMap<Long, ProfileModel>();
    private final Map<Long, Map<String, CloudSettingModel>> settings = new HashMap<Long, Map<String, CloudSettingModel>>();
    private final Map<Long, Long> settingVersions = new HashMap<Long, Long>();
    private final Map<Long, Integer> appStatus = new HashMap<Long, Integer>();

    /** The profile of a user of the store, or null. */
    synchronized ProfileModel profile(UserStore store, long openId) {
        UserStore.User user = store.byImOpenId(openId);
        if (user == null) {
            return null;
        }
        ProfileModel p = new ProfileModel();
        p.openId = openId;
        p.ver = 1L;
        p.nick = user.name;
        p.gender = user.sex + 1; // User.Gender: MALE 1, FEMALE 2
        p.avatar = user.avatar;
        p.isActive = true;
        ProfileModel c = changes.get(openId);
        if (c != null) {
            p.ver = c.ver;
            p.nick = c.nick != null ? c.nick : p.nick;
            p.nickPinyin = c.nickPinyin;
            p.gender = c.gender != null ? c.gender : p.gender;
            p.avatar = c.avatar != null ? c.avatar : p.avatar;
            p.remark = c.remark;
            p.dob = c.dob;
            p.city = c.city;
            p.stateCode = c.stateCode;
            p.mobile = c.mobile;
            p.extension = c.extension;
        }
        return p;
    }

    /** The profile version of a user (1 until the first change). */
    long version(long openId) {
        ProfileModel c;
        synchronized (this) {
            c = changes.get(openId);
        }
        return c == null ? 1L : c.ver;
    }

    /** The open id of the user whose profile has the mobile, or null. */
    synchronized Long byMobile(String mobile) {
        for (Map.Entry<Long, ProfileModel> e : changes.entrySet()) {
            if (mobile != null && mobile.equals(e.getValue().mobile)) {
                return e.getKey();
            }
        }
        return null;
    }

    public ProfileModel getUserProfileByOpenId(Long openId, Link link) {
        ProfileModel p = openId == null ? null : profile(link.server.users, openId);
        if (p == null) {
            throw new RpcError("404", "NOT_FOUND_ERR: no user " + openId);
        }
        return p;
    }

    public List<ProfileModel> getUserProfilesByOpenIds(List<Long> openIds, Link link) {
        List<ProfileModel> list = new ArrayList<ProfileModel>();
        for (Long openId : openIds) {
            ProfileModel p = profile(link.server.users, openId);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    public ProfileModel getUserProfileByMobile(String mobile, Link link) {
        Long openId = byMobile(mobile);
        if (openId == null) {
            throw new RpcError("404", "NOT_FOUND_ERR: no user of mobile " + mobile);
        }
        return profile(link.server.users, openId);
    }

    /** The users of the mobiles that have one; no new users are made. */
    public List<ProfileModel> getUserProfilesByMobiles(String appKey, List<String> mobiles, Boolean createNew, Link link) {
        List<ProfileModel> list = new ArrayList<ProfileModel>();
        for (String mobile : mobiles) {
            Long openId = byMobile(mobile);
            if (openId != null) {
                list.add(profile(link.server.users, openId));
            }
        }
        return list;
    }

    /** Changes the caller's own profile: the fields the model has. */
    public synchronized void updateUserProfile(ProfileModel model, Link link) {
        ProfileModel c = changes.get(link.openId);
        if (c == null) {
            c = new ProfileModel();
            c.ver = 1L;
            changes.put(link.openId, c);
        }
        c.ver++;
        c.nick = model.nick != null ? model.nick : c.nick;
        c.nickPinyin = model.nickPinyin != null ? model.nickPinyin : c.nickPinyin;
        c.gender = model.gender != null ? model.gender : c.gender;
        c.avatar = model.avatar != null ? model.avatar : c.avatar;
        c.remark = model.remark != null ? model.remark : c.remark;
        c.dob = model.dob != null ? model.dob : c.dob;
        c.city = model.city != null ? model.city : c.city;
        c.stateCode = model.stateCode != null ? model.stateCode : c.stateCode;
        c.mobile = model.mobile != null ? model.mobile : c.mobile;
        c.extension = model.extension != null ? model.extension : c.extension;
    }

    /** Stores the caller's setting; the new version of the caller's settings. */
    public Long updateCloudSettings(CloudSettingModel setting, Link link) {
        if (setting.moduleName == null || setting.key == null) {
            throw new RpcError("101002", "PARAMETER_ERR: moduleName or key is null");
        }
        CloudSettingPushModel push = new CloudSettingPushModel();
        synchronized (this) {
            Map<String, CloudSettingModel> mine = settings.get(link.openId);
            if (mine == null) {
                mine = new LinkedHashMap<String, CloudSettingModel>();
                settings.put(link.openId, mine);
            }
            setting.openId = link.openId;
            mine.put(setting.moduleName + "\n" + setting.key, setting);
            Long version = settingVersions.get(link.openId);
            push.latestVersion = version == null ? 1L : version + 1;
            settingVersions.put(link.openId, push.latestVersion);
        }
        push.cloudSettings = Collections.singletonList(setting);
        link.server.push(link.openId, "setting", push, link);
        return push.latestVersion;
    }

    /** The value of a setting of the user, or null. */
    public synchronized String setting(long openId, String module, String key) {
        Map<String, CloudSettingModel> mine = settings.get(openId);
        CloudSettingModel setting = mine == null ? null : mine.get(module + "\n" + key);
        return setting == null ? null : setting.settingValue;
    }

    /** 0 active, 1 in the background (AppStatusTracker). */
    public synchronized void switchTo(Integer status, Link link) {
        appStatus.put(link.openId, status);
    }

    /** The status the user's app last reported, or null. */
    public synchronized Integer appStatus(long openId) {
        return appStatus.get(openId);
    }
}
