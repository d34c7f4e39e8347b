/*
 * Describes a cloud setting as a module name, key, string value and effect scope, and maps effect
 * scopes to and from their integer codes.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;

/**
 * 云设置，key-value结构
 *
 * 1.目前的value为字符串形式。 <br/>
 * 2.内部数据通过{@link CloudSettingService}提供接口读写。
 *
 */
public interface CloudSetting extends Serializable {

    /**
     * 模块名
     *
     * @return 模块名
     */
    public String getModuleName();

    /**
     * 键
     *
     * @return 键
     */
    public String getKey();

    /**
     * 获取值
     *
     * @return 值的字符串形式
     */
    public String getValue();

    /**
     * 获取生效范围
     *
     * @return 生效范围
     */
    public EffectScopeType getEffectScope();

    public enum EffectScopeType {
        UNKNOWN(-1),
        ALL(0),
        CLIENT(1),
        SERVER(2);

        private int value;

        EffectScopeType(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code equals value.
         * Any other number, such as 5, yields UNKNOWN, as does -1 itself.
         */
        public static EffectScopeType fromValue(int value) {
            for (EffectScopeType type : EffectScopeType.values()) {
                if (type.toValue() == value) {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }
}
