/*
 * Keeps process-wide wukong settings in static state: the selected environment, ONLINE by default,
 * a map of protocol major versions, and a map of named DataFetcher objects. It also adapts LWP
 * network callbacks to a ConnectionListener. The maps are plain HashMaps with no synchronization,
 * so concurrent writes need outside coordination.
 */
package com.alibaba.wukong;

import android.text.TextUtils;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;

import java.util.HashMap;
import java.util.Map;

public class WKManager {

    public static final Map<String, Integer> moduleVersion = new HashMap<String, Integer>();
    public static final Map<String, DataFetcher> mDataFetchers = new HashMap<String, DataFetcher>();
    protected static AuthConstants.Environment mEnv = AuthConstants.Environment.ONLINE;

    /**
     * @param env 环境
     */
    public static void setEnvironment(final AuthConstants.Environment env) {
        mEnv = env;
    }

    public static AuthConstants.Environment getEnvironment() {
        return mEnv;
    }

    /**
     * 注册一个监听器
     * 
     * @param listener 连接建立和断开时收到回调
     */
    public static void registerConnectionListener(final ConnectionListener listener) {
        // Each call adds a new LWP listener. Only connect and disconnect reach the caller;
        // network-unavailable and connect-failed are dropped, and the disconnect exception is
        // replaced by an empty reason string.
        LWP.addNetworkListener(new NetworkListener() {
            @Override
            public void onNetworkUnavailable() {
            }

            @Override
            public void onConnectFailed(Exception e) {
            }

            @Override
            public void onConnected() {
                listener.onConnected();
            }

            @Override
            public void onDisconnected(Exception e) {
                listener.onDisconnected("");
            }
        });
    }

    /**
     * 注册wukong版本号
     */
    public static void setVersion(final String protocolName, final int majorVersion) {
        // A null or empty name is ignored, and a repeated name replaces the earlier version.
        if (!TextUtils.isEmpty(protocolName)) {
            moduleVersion.put(protocolName, majorVersion);
        }
    }

    /**
     * 添加DataFetcher
     * 
     * @param key 字典名字
     * @param fetcher 字典对应的结构体的fetcher
     */
    public static void addDataFetcher(final String key, final DataFetcher fetcher) {
        if (!TextUtils.isEmpty(key) && fetcher != null) {
            mDataFetchers.put(key, fetcher);
        }
    }

    public interface DataFetcher {
        Object fetch();
    }
}
