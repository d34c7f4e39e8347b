/*
 * Connection settings that a host app supplies: server addresses, a DNS override, public keys, the
 * virtual host, registration and token refresh.
 */
package com.selrovel.protocol.android;

import app.auth.KeyValueStore;
import app.auth.RegistrationHandler;

import java.net.URI;
import java.util.Map;

public interface Extension {
    URI defaultServerURI();
    URI fixedServerURI();
    KeyValueStore getDNSForHttp();//自定义DNS服务器
    URI vipServerUri();
    Map<String, byte[]> pubkeys();
    String getVhost();
    RegistrationHandler.Registration registration();
    String refreshTokenUri();
}
