package com.alibaba.wukong.auth;

/**
 * 当前登录用户的授权信息
 */
public interface AuthInfo {

    long getOpenId();

    String getDomain();

    String getNickname();

    String getCmd();

    AuthStatus getStatus();

    String getMobile();

    /**
     * ONLINE once the long connection has accepted the token, OFFLINE otherwise.
     */
    enum AuthStatus {
        ONLINE, OFFLINE
    }
}
