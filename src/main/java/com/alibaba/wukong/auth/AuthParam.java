/*
 * Six fields match LoginModel's by name; nickname has no match there, and deviceId and
 * withRegister have none here.
 */
package com.alibaba.wukong.auth;

/**
 * 用openId和openSecret注册或登录的参数
 */
public class AuthParam {
    public String org;
    public String domain;
    public long openId;
    public String openSecret;
    public String appKey;
    public String appSecret;
    public String nickname;
}
