/*
 * Serializable payload of a custom business notification, holding an integer type and a string
 * content.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;

/**
 * 业务通知（广播 com.alibaba.wukong.CUSTOM_DATA 的 "data"）
 */
public class CustomData implements Serializable {

    public int type;

    public String content;
}
