package com.selrovel.protocol.android;

import android.content.Context;

import app.auth.LwpService;
import app.auth.MessageAttrs;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

/**
 * Entry point of the LWP link. In the default mode the connection runs in this process
 * (LWPAgent); after initialize(Context, Class) requests travel to the LWP process through
 * AidlAgent.
 */
public class LWP {

    /**
     * True in the two-process mode: pushes and answers to remote requests then go back through
     * AidlAgent.
     */
    public static boolean aidl = false;

    public static void initialize(Context context) {
        aidl = false;
        LwpService.getInstance().init(context);
    }

    public static void initialize(Context context, Class<? extends LWPService> serviceClass) {
        aidl = true;
        AidlAgent.init(context, serviceClass);
    }

    public static void subscribe(String pathRegex, Receive<Request, Response> receive) {
        LWPAgent.subscribe(pathRegex, receive);
    }

    /**
     * The request is sent again on a new connection when the one it went out on is lost.
     */
    public static void ask(Request request, Reply<Response> reply) {
        request.attr(MessageAttrs.retry).set(true);
        if (aidl) {
            AidlAgent.ask(request, reply);
        } else {
            LWPAgent.ask(request, reply);
        }
    }

    /**
     * The request is answered NETWORK_BROKEN when its connection is lost.
     */
    public static void askOnce(Request request, Reply<Response> reply) {
        if (aidl) {
            AidlAgent.askOnce(request, reply);
        } else {
            LWPAgent.askOnce(request, reply);
        }
    }

    public static void logout() {
        if (aidl) {
            AidlAgent.logout();
        } else {
            LWPAgent.logout();
        }
    }

    public static void addNetworkListener(NetworkListener listener) {
        LWPAgent.addNetworkListener(listener);
    }
}
