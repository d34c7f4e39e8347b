/*
 * Exercises user profiles and cloud settings as alice, checking changes both through the SDK and
 * on the server. The profile test covers her own nickname update, read back from the server, and
 * bob's rename, which reaches her after his next message. The settings test follows a setting's
 * version across her updates and a push from another device.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;

import org.junit.Test;

/**
 * User profiles and cloud settings.
 */
public class UserTest extends IMTestSupport {

    @Test
    public void profileReadAndUpdate() {
        login(ALICE);
        UserService users = service(UserService.class);
        User bob = get(cb -> users.getUser(cb, BOB));
        assertEquals("bob", bob.nickname());
        // Gender is compared as its numeric type value.
        assertEquals(User.Gender.MALE.typeValue(), bob.gender());

        // The callback carries no data, so the type is Void; get still waits and fails on an
        // exception.
        this.<Void>get(cb -> users.updateNickname(cb, "Alice W."));
        // The value is read on the server as bob, so the change left the local cache.
        assertEquals("Alice W.", server.profiles().getUserProfileByOpenId(ALICE, server.as(BOB)).nick);
        assertEquals("Alice W.", this.<User>get(cb -> users.getUser(cb, ALICE)).nickname());

        // bob's change comes with his next message (its profile version)
        ProfileModel change = new ProfileModel();
        change.nick = "Bobby";
        server.profiles().updateUserProfile(change, server.as(BOB));
        // The single chat id puts the smaller open id first, so it reads 10001:10002.
        server.chats().send(text(ALICE + ":" + BOB, "renamed"), server.as(BOB));
        await(() -> !events.added.isEmpty());
        assertEquals("Bobby", this.<User>get(cb -> users.getUser(cb, BOB)).nickname());
    }

    @Test
    public void cloudSettingUpdateAndPush() {
        login(ALICE);
        CloudSettingService settings = service(CloudSettingService.class);
        // The module name is the package name with dots turned into underscores, e.g. com.example
        // becomes com_example.
        String module = app.getPackageName().replace('.', '_');
        // Each update answers the setting's version, which counts up across both sides: 1 here, 2
        // from the server, then 3.
        assertEquals(1L, (long) this.<Long>get(cb -> settings.updateString("sound", "on", CloudSetting.EffectScopeType.ALL, cb)));
        assertEquals("on", server.profiles().setting(ALICE, module, "sound"));

        // changed on another device of alice: pushed to this one
        CloudSettingModel change = new CloudSettingModel();
        change.moduleName = module;
        change.key = "sound";
        change.settingValue = "off";
        change.effectScope = CloudSetting.EffectScopeType.ALL.toValue();
        assertEquals(2L, (long) server.profiles().updateCloudSettings(change, server.as(ALICE)));
        // getString runs again on each poll until the pushed value arrives.
        await(() -> "off".equals(this.<String>get(cb -> settings.getString("sound", cb))));

        // a setting given no scope is answered and kept as well
        assertEquals(3L, (long) this.<Long>get(cb -> settings.updateString("vibrate", "on", null, cb)));
        assertEquals("on", this.<String>get(cb -> settings.getString("vibrate", cb)));
    }
}
