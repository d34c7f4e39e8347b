/*
 * Routes incoming push requests under "/s/" to handlers registered by topic, and turns their
 * acknowledgements into responses. The single instance subscribes itself to LWP when it is
 * created. dispatch strips the prefix, looks up the handler and runs decoding and handling on a
 * small thread pool. A missing handler gets BAD_REQUEST at once; otherwise the AckCallback answers
 * OK, or INTERNAL_SERVER_ERROR carrying the reason.
 */
package app.auth;

import com.selrovel.idl.client.push.ReceiverMessageHandler;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MessageDispatcher implements Receive {

    public static final MessageDispatcher INSTANCE = new MessageDispatcher();

    /**
     * Keyed by topic without the "/s/" prefix. register replaces any handler already stored under
     * the same topic.
     */
    private Map<String, ReceiverMessageHandler<Object>> handlers = new ConcurrentHashMap<String, ReceiverMessageHandler<Object>>();

    private ExecutorService executor  =  null;
    @Override
    public void apply(Object request, Callback callback) {
        // Relies on LWP passing only Request objects here. Anything else fails the cast.
        dispatch((Request) request, callback);
    }

    private MessageDispatcher(){
        LWP.subscribe("/s/.*", this);
        // With no core threads, the pool starts one worker and queues up to 50 tasks before adding
        // more threads, up to 5. Once all are busy and the queue is full, CallerRunsPolicy runs
        // the task on the dispatching thread, slowing the caller rather than dropping the message.
        // Idle threads end after 10 seconds.
        executor = new ThreadPoolExecutor(0,5,10, TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(50),new ThreadPoolExecutor.CallerRunsPolicy());
    }
    public void dispatch(final Request request, final Callback<Response> responseCallback) {

        // "/s/chat" becomes "chat"; a URL without the prefix is used as it is.
        String topic = stripPrefix(request.url());
        if (topic == null) {
            responseCallback.apply(errorResponse(request, Constants.Status.BAD_REQUEST));
            return;
        }
        final ReceiverMessageHandler<Object> handler = handlers.get(topic);
        if (handler == null) {
            responseCallback.apply(errorResponse(request, Constants.Status.BAD_REQUEST));
            return;
        }
        final ReceiverMessageHandler.AckCallback ackCallback = new ReceiverMessageHandler.AckCallback() {
            @Override
            public void success() {
                responseCallback.apply(Response.response(request, Constants.Status.OK).build());
            }

            @Override
            public void failed(String reason) {
                responseCallback.apply(buildResponse(request, Constants.Status.INTERNAL_SERVER_ERROR, reason));
            }

            // Exposes the request id so a handler can tie its acknowledgement to this message.
            @Override
            public String getMid() {
                return request.getId();
            }
        };
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = request.payload();
                if(bytes == null){
                    ackCallback.failed("payload is empty");
                    return;
                }
                try {
                    // The "dt" header picks the decoder. It turns the raw payload into the
                    // handler's declared type before the handler sees it.
                    handler.onReceived(CastFactory.getCast(request.header("dt")).cast(bytes, handler.getReturnType()), ackCallback);
                }catch (Exception e){
                    // Any decoding or handler exception becomes a failed acknowledgement with the
                    // exception's message. If that message is null, the response carries no
                    // payload.
                    ackCallback.failed(e.getMessage());
                }

            }
        });

    }

    private Response errorResponse(Request request, Constants.Status status) {
        return buildResponse(request, status, null);
    }

    private Response buildResponse(Request request, Constants.Status status, String reason) {
        Response.Builder builder = Response.response(request, status);
        if (reason != null) {
            // The reason is encoded with the platform's default charset.
            builder.payload(reason.getBytes());
        }
        return builder.build();
    }


    /**
     * A message that arrives before its handler is registered has already been answered with
     * BAD_REQUEST and is not replayed.
     */
    public void register(ReceiverMessageHandler<Object> handler) {
        handlers.put(handler.getTopic(), handler);

    }

    private String stripPrefix(String startLine) {
        return startLine.startsWith("/s/") ? startLine.substring(3) : startLine;
    }
}
