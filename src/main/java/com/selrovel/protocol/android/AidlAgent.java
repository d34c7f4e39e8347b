/*
 * Passes requests, logouts, disconnects and incoming messages from this process to a
 * ReceiveService subclass by starting it with intents. It also pairs the responses that come back
 * with the callback stored for their request. init must be called first: until then every send is
 * dropped, although doAsk still records the callback.
 */
package com.selrovel.protocol.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.auth.MessageAttrs;

import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageConvert;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AidlAgent {

    /**
     * The names serve as the intent actions that ReceiveService compares against.
     */
    public enum Action {
        SEND, LOGOUT, RECEIVE,DISCONNECT
    }

    private static Context CONTEXT;
    private static Class<? extends ReceiveService> SERVICE_CLASS;
    //回调
    private static Map<String, Reply<Response>> callbacks = new HashMap<String, Reply<Response>>();

    public static void init(Context context, Class<? extends ReceiveService> clazz){
        CONTEXT = context;
        SERVICE_CLASS = clazz;
    }

    public static void ask(Request r, Reply<Response> callback){
        doAsk(r, callback);
    }

    public static void askOnce(Request r, Reply<Response> callback){
        // Identical to ask; both go through doAsk.
        doAsk(r, callback);
    }

    private static void doAsk(Request r, Reply<Response> callback) {
        // A missing message ID is assigned before the request ID is used as the key for the
        // callback.
        if (r.getMessageID() == null) {
            r.setMessageID(MessageID.newMid());
        }
        callbacks.put(r.getId(), callback);
        send(Action.SEND, r);
    }

    public static void logout() {
        send(Action.LOGOUT, null);
    }

    public static void disConnect() {
        send(Action.DISCONNECT, null);
    }

    public static void onReceive(Message message) {
        send(Action.RECEIVE, message);
    }

    public static void sendResponse(Response response) {
        send(Action.SEND, response);
    }

    public static void onResponse(Response o) {
        // Responses with no stored callback are ignored. Each request is answered once, so its
        // callback is dropped when the answer arrives.
        Reply<Response> reply = callbacks.remove(o.getId());
        if (reply != null) {
            reply.on(o);
        }
    }

    private static void send(Action action, Message message){
        if(CONTEXT != null) {
            Intent intent = new Intent(CONTEXT, SERVICE_CLASS);
            intent.setAction(action.name());
            if (message != null) {
                // The message may be split into several bundles, each started as its own intent,
                // which ReceiveService reassembles by bundle-id.
                message.attr(MessageAttrs.remote).set(true);
                List<Bundle> list = MessageConvert.message2Bundles(message);
                for (Bundle bundle : list) {
                    intent.putExtras(bundle);
                    send(intent);
                }
            }else {
                send(intent);
            }
        }
    }



    private static void send(Intent intent) {
        if (CONTEXT != null) {
            CONTEXT.startService(intent);
        }
    }

}
