/*
 * Handles a server-pushed kick-out: it clears the provider's session with kickOut, broadcasts
 * ACTION_KICKOUT locally, answers the request with OK, and then calls LWP.logout.
 */
package app.auth;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

public class KickOutReceiver implements Receive {

    AuthProvider provider;

    public KickOutReceiver(AuthProvider provider) {
        this.provider = provider;
    }

    @Override
    public void apply(Object o, Callback callback) {
        handleKickOut((Request) o, callback);
    }

    public void handleKickOut(Request request, Callback<Response> callback) {
        provider.kickOut();
        provider.broadcast(AuthProvider.ACTION_KICKOUT);
        // The OK reply is sent before LWP.logout is called.
        callback.apply(Response.response(request, Constants.Status.OK).build());
        LWP.logout();
    }
}
