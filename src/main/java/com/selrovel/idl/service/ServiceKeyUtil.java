package com.selrovel.idl.service;

/**
 * The path of an RPC: PATH_START + domain + PATH_SEP + method, e.g. /r/OAuthI/login for
 * OAuthIService.login.
 */
public class ServiceKeyUtil {

    public static final String PATH_START = "/r/";
    public static final String PATH_SEP = "/";

    private static final String SUFFIX = "Service";

    /**
     * The simple name of the service interface without its trailing "Service".
     */
    public static String getServiceDomainFromClass(String simpleName) {
        return simpleName.endsWith(SUFFIX)
                ? simpleName.substring(0, simpleName.length() - SUFFIX.length()) : simpleName;
    }
}
