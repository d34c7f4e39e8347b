/*
 * Same fields by name as SmsRequestModel, except deviceId, which is not here.
 */
package com.alibaba.wukong.auth;

/**
 * 短信验证码登录的参数
 */
public class SmsParam {
    public String org;
    public String domain;
    public String appKey;
    public String appSecret;
    public String code;
    public String mobile;
}
