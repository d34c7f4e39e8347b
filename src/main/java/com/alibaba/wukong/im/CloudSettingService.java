package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

/**
 * 云设置
 *
 * 用于管理内部设置项
 *
 */
public interface CloudSettingService {

    /**
     * 获取云设置中指定key上的值
     *
     * 值为具体业务定义，因此以字符串的形式返回。
     *
     * @param key       指定key
     * @param callback  数据回调接口
     */
    void getString(String key, Callback<String> callback);

    /**
     * 获取云设置中指定key上的值
     *
     * 值为具体业务定义，因此以字符串的形式返回。
     *
     * @param key           指定key
     * @param defaultValue  默认值
     * @param callback      数据回调接口
     */
    void getString(String key, String defaultValue, Callback<String> callback);

    /**
     * 更新云设置中指定key上的字符串值
     *
     * @param key           指定key
     * @param value         设置的值
     * @param effectScope   生效范围
     * @param callback      数据回调接口
     */
    void updateString(String key, String value, CloudSetting.EffectScopeType effectScope, Callback<Long> callback);

    /**
     * 更新云设置中指定key上的值
     *
     * @param moduleName    模块名
     * @param key           指定key
     * @param value         想要设置的值
     * @param effectScope   生效范围
     * @param callback      数据回调接口
     */
    void updateString(String moduleName, String key, String value, CloudSetting.EffectScopeType effectScope, Callback<Long> callback);
}
