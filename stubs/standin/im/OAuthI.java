package standin.im;

import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;

/**
 * Stand-in IM server (stubs/): the OAuthI domain. loginWithToken finds the user of the
 * secretToken that the app's own server handed out (ImServer.addAccount) and issues the tokens
 * that /subscribe and /reg then present.
 */
public class OAuthI {

    public OAuthModel loginWithToken(TokenLoginModel request, Link link) {
        Long openId = link.server.accountOf(request.domain, request.secretToken);
        if (openId == null) {
            throw new RpcError("401", "UNAUTHORIZED_ERR: unknown secretToken for domain " + request.domain);
        }
        return link.server.issueTokens(openId);
    }
}
