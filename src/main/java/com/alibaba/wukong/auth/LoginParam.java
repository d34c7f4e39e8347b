/*
 * Beside TokenLoginModel's domain, appKey and secretToken, it adds openId and nickname.
 */
package com.alibaba.wukong.auth;

/**
 * 用业务服务器发放的secretToken登录的参数
 */
public class LoginParam {
    public String domain;
    public long openId;
    public String secretToken;
    public String appKey;
    public String nickname;
}
