package standin.im;

import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.users.UserStore;

/**
 * Stand-in IM server (stubs/): the OAuthI domain. The users are those of the shared user store:
 * loginWithToken finds the user of the IM secret token that the forum site hands the app
 * (selrovelSetting), login the user of an open id with that token as its secret; both issue the
 * tokens that /subscribe and /reg then present. A login by SMS goes to the user whose IM profile
 * has the mobile; the code "sent" is read with smsCode.
 */
public class OAuthI {

    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public OAuthModel loginWithToken(TokenLoginModel request, Link link) {
        checkApp(link, request.domain, request.appKey);
        UserStore.User user = link.server.users.byImSecretToken(request.secretToken);
        if (user == null) {
            throw new RpcError("401", "UNAUTHORIZED_ERR: unknown secretToken for domain " + request.domain);
        }
        return link.server.issueTokens(user.imOpenId);
    }

    public OAuthModel login(LoginModel request, Link link) {
        checkApp(link, request.domain, request.appKey);
        UserStore.User user = request.openId == null ? null : link.server.users.byImOpenId(request.openId);
        if (user == null || !user.imSecretToken.equals(request.openSecret)) {
            throw new RpcError("401", "UNAUTHORIZED_ERR: unknown openId or openSecret");
        }
        return link.server.issueTokens(user.imOpenId);
    }

    public OAuthModel refreshToken(RefreshTokenModel request, Link link) {
        Long openId = link.server.refresh(request.refreshToken);
        if (openId == null) {
            throw new RpcError("401", "UNAUTHORIZED_ERR: unknown refreshToken");
        }
        return link.server.issueTokens(openId);
    }

    public void sendLoginSms(SmsRequestModel request, Link link) {
        checkApp(link, request.domain, request.appKey);
        if (link.server.profiles.byMobile(request.mobile) == null) {
            throw new RpcError("404", "NOT_FOUND_ERR: no user of mobile " + request.mobile);
        }
        smsCodes.put(request.mobile, String.format("%06d", random.nextInt(1000000)));
    }

    public OAuthModel loginBySms(SmsRequestModel request, Link link) {
        String code = request.mobile == null ? null : smsCodes.get(request.mobile);
        if (code == null || !code.equals(request.code)) {
            throw new RpcError("401", "UNAUTHORIZED_ERR: wrong sms code");
        }
        smsCodes.remove(request.mobile);
        return link.server.issueTokens(link.server.profiles.byMobile(request.mobile));
    }

    /** Logs the caller's other links out. */
    public void kick(Integer badgeBase, String message, Link link) {
        link.server.kickOut(link.openId, link);
    }

    /** The code the last sendLoginSms to the mobile sent, or null. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private static void checkApp(Link link, String domain, String appKey) {
        UserStore.Im im = link.server.users.im();
        if (!im.domain.equals(domain) || !im.appKey.equals(appKey)) {
            throw new RpcError("401", "UNAUTHORIZED_ERR: unknown domain or appKey " + domain + " " + appKey);
        }
    }
}
