/*
 * Declares the Registration that LoginSession relies on: it builds the register request, receives
 * each response as a Callback, and refreshes its token after a failed login.
 */
package app.auth;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.List;

public class RegistrationHandler {

    public static interface Registration extends Callback<Response> {

        List<String> noAuthUrls();

        /**
         * try refresh token method when register failed
         */
        void refreshToken();

        Request.Builder request();
    }
}
