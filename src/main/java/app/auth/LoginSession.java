/*
 * Performs the registration login with the Registration taken from the Extension. login builds and
 * sends the request, and handleResponse turns the reply into a LoginResult. That result goes to
 * the caller, the raw response goes to the Registration, and the token and reg-uid are then
 * recorded. Without a Registration, login reports a failed result at once.
 */
package app.auth;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

public class LoginSession {

    String token;
    Request request;
    ConnectionManager transmission;
    RegistrationHandler.Registration registration;

    public LoginSession(ConnectionManager transmission, Extension ext) {
        this.transmission = transmission;
        if (ext != null) {
            registration = ext.registration();
        }
    }

    public boolean ready() {
        return registration != null;
    }

    public String getToken() {
        return token;
    }

    public void login(final Callback<LoginResult> callback) {
        if (!ready()) {
            callback.apply(new LoginResult());
        } else {
            request = registration.request().build();
            request.setTimeout(LwpConfig.retryInterval);
            request.attr(MessageAttrs.register).set(true);
            request.setReply(new Reply<Response>() {
                @Override
                public void on(Response response) {
                    // The token is read from the headers of the request that was sent, not from
                    // the response.
                    String token = LoginSession.this.request.header("token");
                    handleResponse(callback, token, response);
                }
            });
            transmission.send(request);
        }
    }

    public Request getRequest() {
        return request;
    }

    public void handleResponse(Callback<LoginResult> callback, String token, Response response) {
        // OK with a token gives authed. REQUEST_TIMEOUT gives timedOut. Any other status, or OK
        // without a token, gives neither.
        LoginResult result = null;
        switch (response.status()) {
            case OK:
                if (token != null) {
                    result = new LoginResult(false, true);
                } else {
                    result = new LoginResult();
                }
                break;
            case REQUEST_TIMEOUT:
                result = new LoginResult(true);
                break;
            default:
                result = new LoginResult();
                break;
        }

        // The callback runs before the token is stored, so getToken inside it still returns the
        // previous value.
        if (callback != null) {
            callback.apply(result);
        }

        registration.apply(response);

        if (result.isAuthed()) {
            this.token = token;
        }

        // A plain failure asks the Registration to refresh its token, while a timeout does not.
        if (!result.isAuthed() && !result.isTimedOut()) {
            registration.refreshToken();
        }

        // reg-uid is stored whatever the status, and LogUploader sends it as uid.
        String uid = response.header("reg-uid");
        if (uid != null ) {
            LwpConfig.regUid = uid;
        }
    }

    public class LoginResult {

        private boolean timedOut;
        private boolean authed;

        public LoginResult() {}

        public LoginResult(boolean timedOut) {
            this.timedOut = timedOut;
        }

        public LoginResult(boolean timedOut, boolean authed) {
            this.timedOut = timedOut;
            this.authed = authed;
        }

        public boolean isTimedOut() {
            return timedOut;
        }

        public boolean isAuthed() {
            return authed;
        }
    }
}
