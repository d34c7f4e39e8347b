/*
 * Two callbacks: one on connecting, one with a reason on disconnecting.
 */
package com.alibaba.wukong;

/**
 * 长连接状态监听
 */
public interface ConnectionListener {

    void onConnected();

    void onDisconnected(String reason);
}
