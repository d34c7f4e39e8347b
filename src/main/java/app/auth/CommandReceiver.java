/*
 * Dispatches protocol requests to handlers registered under the request's cmd header. Handlers
 * live in a static map shared by all instances, so register can run before any receiver exists.
 * apply casts the incoming object to a Request and calls dispatch. dispatch decodes the payload as
 * text and queues each handler for that cmd on the injected IoExecutor. Each handler answers
 * through one shared callback that wraps its text in an OK response.
 */
package app.auth;

import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandReceiver implements Receive {
    /**
     * Several handlers may share one cmd; they are kept in registration order and every one of
     * them runs.
     */
    private static Map<String, List<CommandHandler>> handlersByCmd = new HashMap<>();

    IoExecutor ioExecutor;

    @Override
    public void apply(Object request, Callback callback) {
        dispatch((Request) request, callback);
    }

    public static void register(String cmd, CommandHandler command) {
        List<CommandHandler> list = handlersByCmd.get(cmd);
        if (list == null) {
            list = new ArrayList<CommandHandler>();
            handlersByCmd.put(cmd, list);
        }
        list.add(command);
    }

    public CommandReceiver(IoExecutor ioExecutor) {
        this.ioExecutor = ioExecutor;
    }

    public void dispatch(final Request request, final Callback<Response> callback) {
        String cmd = request.header("cmd");
        final String body;
        // A null payload becomes an empty body, so handlers never receive null; the bytes are
        // decoded with the platform default charset.
        if (request.payload() != null)
            body = new String(request.payload());
        else
            body = "";
        // An unknown cmd gets BAD_REQUEST at once and no task is queued.
        List<CommandHandler> list = handlersByCmd.get(cmd);
        if (list == null) {
            callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
        } else {
            // The same callback serves every handler, so with two handlers for a cmd the caller's
            // callback receives two OK responses.
            final Callback<String> cb = new Callback() {
                @Override
                public void apply(Object value) {
                    reply((String) value);
                }

                public void reply(String text) {
                    Response response = Response.response(request, Constants.Status.OK).build();
                    response.payload(text.getBytes());
                    callback.apply(response);
                }
            };
            for (final CommandHandler command : list) {
                final String bodyCopy = body;
                // The IoTask(name) constructor gives no delay and no own thread, so execute posts
                // each handler straight to the executor's queue, named after the cmd.
                ioExecutor.execute(new IoExecutor.IoTask(cmd) {
                    @Override
                    public void run() {
                        command.handle(bodyCopy, cb);
                    }
                });
            }
        }
    }

    public interface CommandHandler {
        void handle(String body, Callback<String> callback);
    }

}
