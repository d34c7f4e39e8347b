/*
 * Turns calls on a service interface, made through a dynamic proxy using this handler, into
 * asynchronous RPC requests whose outcome goes to the RequestHandler passed as the method's last
 * argument. invoke builds the path with url and lets the handler's filter chain run before and
 * after writePack serializes the other arguments. It then sends through LWP, with retry unless the
 * method carries @NoRetry. For @AntRpcCache methods, a call equal to one still awaiting its reply
 * shares that reply instead of sending again, tracked through the shared list sRpcKeyCache.
 */
package com.selrovel.idl.client;

import app.auth.MessageAttrs;

import com.selrovel.idl.Alias;
import com.selrovel.idl.AntRpcCache;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.common.NoRetry;
import com.selrovel.idl.service.ResultError;
import com.selrovel.idl.service.ServiceKeyUtil;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RpcCall implements InvocationHandler {

    private static String ADAPTOR_URI = "Adaptor";
    private static final List<RpcKey> sRpcKeyCache = new ArrayList<RpcKey>();

    /**
     * A non-null appName adds the Adaptor segment to the path; a non-null alias replaces the
     * domain derived from the interface name.
     */
    private String appName = null;
    private String alias = null;

    public RpcCall(String appName, String alias) {
        this.appName = appName;
        this.alias = alias;
    }

    public RpcCall(String appName) {
        this(appName, null);
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        Class<?>[] types = method.getParameterTypes();
        // A method with no parameters, or whose last parameter is not a RequestHandler, is
        // rejected before anything is sent, since results have nowhere else to go.
        if (types.length == 0 || !RequestHandler.class.isAssignableFrom(types[types.length - 1])) {
            throw new IllegalArgumentException("RequestHandler should be the last parameter at: " + method.getName());
        }
        @SuppressWarnings("unchecked")
        RequestHandler<Object> handler = (RequestHandler<Object>) args[types.length - 1];

        try {
            //创建request
            Request.Builder builder = Request.request(url(method));
            //添加RPC透传参数
            Object mid = handler.get("mid");
            if (mid != null) {
                // The handler's mid value is sent followed by " 0"; for example, a mid of abc
                // becomes the header value "abc 0".
                builder.header("mid", mid + " 0");
            }
            // The builder is stored on the handler so filters can replace or change it; the body
            // is then written into whatever builder filterBefore left there.
            handler.setRequestBuilder(builder);
            //拦截前
            handler.getRequestFilterChain().filterBefore(handler);
            //构建body
            handler.setRequestBuilder(writePack(handler.getRequestBuilder(), args));
            //拦截后
            handler.getRequestFilterChain().filterAfter(handler);
            Request request = handler.getRequestBuilder().build();
            if (method.isAnnotationPresent(NoAuth.class)) {
                request.attr(MessageAttrs.noAuth).set(true);
            }
            //缓存
            Annotation annotation = method.getAnnotation(AntRpcCache.class);
            ResponseReply responseReply = new ResponseReply(handler);
            if (annotation != null) {
                synchronized (sRpcKeyCache) {
                    RpcKey rpcKey = new RpcKey(method.getName(), args);
                    // Matching uses RpcKey.equals, which compares the method name and every
                    // argument except the trailing handler.
                    int index = sRpcKeyCache.indexOf(rpcKey);
                    if (index != -1) {
                        RpcKey tmpKey = sRpcKeyCache.get(index);
                        // The new handler joins the pending reply and no request is sent; it is
                        // answered when the first call's response arrives.
                        tmpKey.getReply().addHandler(handler);
                        return null;
                    } else {
                        responseReply.setRpcKey(rpcKey);
                        rpcKey.setReply(responseReply);
                        sRpcKeyCache.remove(rpcKey);
                        sRpcKeyCache.add(rpcKey);
                    }
                }
            }
            //发送接口请求
            call(request, responseReply , !method.isAnnotationPresent(NoRetry.class));
        } catch (Exception e) {
            // Failures while building or sending reach the handler as caught with a null error.
            // invoke itself always returns null, since results only ever reach the handler.
            handler.caught(null, e);
        }
        return null;
    }

    protected String url(Method method) {
        String domain = ServiceKeyUtil.getServiceDomainFromClass(method.getDeclaringClass().getSimpleName());
        StringBuilder sb = new StringBuilder(ServiceKeyUtil.PATH_START);
        if (appName != null) {
            sb.append(ADAPTOR_URI).append(ServiceKeyUtil.PATH_SEP);
        }
        if (alias != null) {
            domain = alias;
        }
        String methodName = method.getName();
        Alias methodAlias = method.getAnnotation(Alias.class);
        if (methodAlias != null) {
            methodName = methodAlias.value();
        }
        return sb.append(domain).append(ServiceKeyUtil.PATH_SEP).append(methodName).
                toString();
    }

    protected Request.Builder writePack(Request.Builder request, Object[] args) throws Exception {
        // Serializes every argument except the trailing handler with the Cast chosen by the
        // request's first dt header, or by "p" when none is set. For example, args {a, b, handler}
        // pack {a, b}. A call with only the handler leaves the request without a payload.
        if(args != null && args.length > 1){
            List<String> dtList = request.headers("dt");
            String dt = "p";
            if(dtList != null && !dtList.isEmpty()){
                dt = dtList.get(0);
            }
            Object[] params = new Object[args.length - 1];
            for (int i = 0; i < params.length; i++) {
                params[i] = args[i];
            }
            return request.payload(CastFactory.getCast(dt).cast(params, false));
        }
        return request;
    }

    private void call(Request request, Reply<Response> response, boolean doRetry) {
        if (!doRetry) {
            LWP.askOnce(request, response);
        } else {
            LWP.ask(request, response);
        }
    }

    /**
     * Delivers one response to every handler collected for it: the one whose call sent the
     * request, plus any cached calls that joined it.
     */
    static class ResponseReply implements Reply<Response> {

        private final List<RequestHandler<Object>> mHandlers = new ArrayList<>();

        private RpcKey mRpcKey;

        public ResponseReply(RequestHandler<Object> requestHandler) {
            mHandlers.add(requestHandler);
        }

        public void addHandler(RequestHandler<Object> requestHandler) {
            mHandlers.add(requestHandler);
        }

        public void setRpcKey(RpcKey rpcKey) {
            mRpcKey = rpcKey;
        }

        @Override
        public void on(Response o) {
            // The entry leaves the cache before any handler is called, so a later equal call is
            // sent again and not joined to a reply already being delivered.
            if (mRpcKey != null) {
                synchronized (sRpcKeyCache) {
                    sRpcKeyCache.remove(mRpcKey);
                }
            }
            try {
                Constants.Status status = o.status();
                byte[] body = o.payload();
                Cast cast = CastFactory.getCast(o.header("dt"));
                // OK decodes the body separately into each handler's own type, so handlers sharing
                // a reply may receive differently typed results; a handler whose type is Void
                // receives null.
                if(Constants.Status.OK == status) {
                    for (RequestHandler<Object> handler : mHandlers) {
                        if (handler.getType() == Void.class) {
                            handler.onSuccess(null);
                        } else {
                            handler.onSuccess(cast.cast(body, handler.getType()));
                        }

                    }
                    return;
                } else if(Constants.Status.INTERNAL_SERVER_ERROR == status){
                    for (RequestHandler<Object> handler : mHandlers) {
                        handler.caught((ResultError) cast.cast(body, ResultError.class), null);
                    }
                    return;
                } else {
                    for (RequestHandler<Object> handler : mHandlers) {
                        // Other statuses build a ResultError from the numeric status code and the
                        // body read as UTF-8, or from an empty message when there is no body.
                        handler.caught(new ResultError("" + status.code,
                                body != null ? new String(body, "utf-8") : ""), null);
                    }
                    return;
                }
            } catch (Exception e) {
                // A decoding failure is passed to every handler, including any that already
                // received onSuccess before it occurred.
                for (RequestHandler<Object> handler : mHandlers) {
                    handler.caught(null, e);
                }
            }
        }
    }

    /**
     * Identifies a cached call by its method name and arguments, and holds the ResponseReply that
     * equal calls join.
     */
    static class RpcKey {

        private ResponseReply reply;

        private String methodName;

        private Object[] args;

        public RpcKey(String methodName, Object[] args) {
            this.methodName = methodName;
            this.args = args;
        }

        public void setReply(ResponseReply reply) {
            this.reply = reply;
        }

        public ResponseReply getReply() {
            return reply;
        }

        @Override
        public boolean equals(Object o) {
            RpcKey rpcKey = (RpcKey) o;
            if (!methodName.equals(rpcKey.methodName)) {
                return false;
            }
            // Arguments are compared with equals, and a null only matches a null; arrays of
            // different length never match, while two null arrays do.
            if (args != null && rpcKey.args != null && args.length == rpcKey.args.length) {
                for (int i = 0; i < args.length - 1; i++) {
                    if (args[i] != null) {
                        if (!args[i].equals(rpcKey.args[i])) {
                            return false;
                        }
                    } else {
                        if (rpcKey.args[i] != null) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                if ((rpcKey.args == null && args == null)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        public int hashCode() {
            // Identity hash; this code finds keys only through List.indexOf and remove, which use
            // equals alone.
            return super.hashCode();
        }
    }
}
