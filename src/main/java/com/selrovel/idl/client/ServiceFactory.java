package com.selrovel.idl.client;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the RPC client of an IDL service interface: a proxy whose every call RpcCall sends.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(Class<T> service) {
        Object proxy = services.get(service);
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                    new RpcCall(null));
            services.put(service, proxy);
        }
        return (T) proxy;
    }
}
