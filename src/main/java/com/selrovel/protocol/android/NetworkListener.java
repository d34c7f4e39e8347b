package com.selrovel.protocol.android;

/**
 * Told of changes of the master connection. ConnectionManager calls it on its IO thread.
 */
public interface NetworkListener {
    void onConnected();

    void onDisconnected(Exception e);

    void onNetworkUnavailable();

    void onConnectFailed(Exception e);
}
