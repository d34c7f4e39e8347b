/*
 * Signs in through Sina Weibo and hands the result to the shared third-party login flow of the
 * base class. The constructor builds a WeiboAuth with the app id, the default redirect page and
 * the scope. doThirdLogin starts authorization with this object as the callback. A valid token
 * stores the token and uid in mauthInfo and calls startLocalLogin, while cancel and error outcomes
 * go to mlistener with mappName.
 */
package com.alrotro.user_login;

import android.app.Activity;
import android.os.Bundle;

import com.alrotro.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/*
 * 新浪微博登录
 */
public class ThirdLoginWeibo extends ThirdLoginClass implements WeiboAuthListener {

    //新浪微博应用
    private WeiboAuth mauth = null;

    //认证回调页面
    private final String DEFAULT_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    //登入权限
    private final String SCOPE = "email,statuses_to_me_read";

    public ThirdLoginWeibo(ThirdLoginInfo appInfo, Activity context, ThirdLoginListener listener) {
        super(appInfo, context, listener);
        mauth = new WeiboAuth(mcontext, appInfo.appID, DEFAULT_REDIRECT_URL, SCOPE);
    }

    @Override
    public void doThirdLogin() {
        mauth.anthorize(this);
    }

    @Override
    public void onCancel() {
        mlistener.loginCancel(mappName);
    }

    @Override
    public void onComplete(Bundle values) {
        // 从 Bundle 中解析 Token
        Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
        // When the session is invalid, the bundle's "code" value, or an empty string if it is
        // absent, is reported as the error.
        if (token.isSessionValid()) {
            mauthInfo.accessToken = token.getToken();
            mauthInfo.openID = token.getUid();
            startLocalLogin();
        } else {
            String code = values.getString("code");
            if (code == null) {
                code = "";
            }
            mlistener.loginError(mappName, code);
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {
        // Falls back to the weibo_exception string when the exception carries no message, so
        // loginError never receives null.
        String errMsg = e.getMessage();
        if (errMsg == null) {
            errMsg = mcontext.getResources().getString(R.string.weibo_exception);
        }
        mlistener.loginError(mappName, errMsg);
    }
}
