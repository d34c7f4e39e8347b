/*
 * Holds one cloud setting (module name, key, string value and effect scope) and converts it to and
 * from the CloudSettingModel wire model. fromModel copies the four fields in, and toModel copies
 * them out and adds the current domain and uid from the statically injected IMContext. That static
 * field is filled by CloudSettingImpl$$StaticInjection, so its inject must run before toModel is
 * first called.
 */
package com.alibaba.wukong.im.cloud;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.im.CloudSetting;

import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;

public class CloudSettingImpl implements CloudSetting {
    @Inject
    protected static IMContext sIMContext;

    public String moduleName;
    public String key;
    public String mValue;
    public EffectScopeType effectScope;

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public EffectScopeType getEffectScope() {
        return effectScope;
    }

    /**
     * Returns null for a null model. A null effectScope in the model becomes UNKNOWN rather than
     * being handed to fromValue.
     */
    public static CloudSettingImpl fromModel(final CloudSettingModel model) {
        if (model == null) return null;

        CloudSettingImpl setting = new CloudSettingImpl();
        setting.moduleName = model.moduleName;
        setting.key = model.key;
        setting.mValue = model.settingValue;
        setting.effectScope = (model.effectScope == null) ? EffectScopeType.UNKNOWN
                : EffectScopeType.fromValue(model.effectScope);

        return setting;
    }

    /**
     * Mirrors fromModel: a null effectScope is sent as UNKNOWN's value, so the model never carries
     * a null scope.
     */
    public CloudSettingModel toModel() {
        CloudSettingModel model = new CloudSettingModel();
        model.domainId = sIMContext.getDomain();
        model.openId = sIMContext.getUid();
        model.moduleName = moduleName;
        model.key = key;
        model.settingValue = mValue;
        model.effectScope = (effectScope == null) ? EffectScopeType.UNKNOWN.toValue()
                : effectScope.toValue();
        return model;
    }
}
