/*
 * Declares the asynchronous OAuth calls: token and password login, SMS code request and login,
 * token refresh, and kick. Each call passes its result to a RequestHandler instead of returning
 * it.
 */
package com.alibaba.wukong.idl.auth.client;

import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

public interface OAuthIService extends SClient {

    @NoAuth
    void loginWithToken(TokenLoginModel req, RequestHandler<OAuthModel> callback);

    @NoAuth
    void refreshToken(RefreshTokenModel req, RequestHandler<OAuthModel> callback);

    @NoAuth
    void sendLoginSms(SmsRequestModel req, RequestHandler<Void> callback);

    @NoAuth
    void loginBySms(SmsRequestModel req, RequestHandler<OAuthModel> callback);

    @NoAuth
    void login(LoginModel req, RequestHandler<OAuthModel> callback);

    void kick(Integer badgeBase, String msg, RequestHandler<Void> callback);
}
