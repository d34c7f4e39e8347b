/*
 * Builds the request models for token login, password login, token refresh and SMS-code requests
 * by copying fields from the matching parameter object. Each method returns a new model stamped
 * with the device id that DeviceIds resolves from the given Context, and nothing is kept between
 * calls. parseIntOrZero is a separate helper that turns a string id into an int, with 0 as the
 * fallback.
 */
package app.auth;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wukong.auth.AuthParam;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.auth.SmsParam;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;

public class AuthModelMapper {

    /**
     * 生成手机设备令牌登录请求模型
     *
     * @param param 授权参数
     * @return 登录请求模型
     */
    public static TokenLoginModel toTokenLoginModel(LoginParam param, Context context) {
        TokenLoginModel tokenLoginModel = new TokenLoginModel();
        tokenLoginModel.domain = param.domain;
        tokenLoginModel.appKey = param.appKey;
        tokenLoginModel.secretToken = param.secretToken;
        // The device id comes from the Context, not from param, so callers only need to pass a
        // Context from which DeviceIds can resolve it.
        tokenLoginModel.deviceId = DeviceIds.getDeviceId(context);
        return tokenLoginModel;
    }

    /**
     * 密码登录请求模型
     *
     * @param param 授权参数
     * @param context 上下文信息
     * @return 登录请求模型
     */
    public static LoginModel toLoginModel(AuthParam param, Context context, boolean withRegister) {
        LoginModel loginModel = new LoginModel();
        loginModel.org = param.org;
        loginModel.domain = param.domain;
        loginModel.openId = param.openId;
        loginModel.openSecret = param.openSecret;
        loginModel.appKey = param.appKey;
        loginModel.appSecret = param.appSecret;
        loginModel.deviceId = DeviceIds.getDeviceId(context);
        // withRegister is a separate argument and not read from param, so the same AuthParam can
        // produce models with either flag value.
        loginModel.withRegister = withRegister;

        return loginModel;
    }

    /**
     * 令牌刷新请求模型
     *
     * @param refreshToken 刷新令牌
     * @return 刷新令牌请求模型
     */
    public static RefreshTokenModel toRefreshTokenModel(String refreshToken, String appKey, Context context) {
        RefreshTokenModel refreshTokenModel = new RefreshTokenModel();
        refreshTokenModel.refreshToken = refreshToken;
        refreshTokenModel.appKey = appKey;
        refreshTokenModel.deviceId = DeviceIds.getDeviceId(context);
        return refreshTokenModel;
    }

    /**
     * 生成获取短信请求模型
     *
     * @param param 获取短信参数
     * @return 获取短信请求模型
     */
    public static SmsRequestModel toSmsRequestModel(SmsParam param, Context context) {
        SmsRequestModel smsRequestModel = new SmsRequestModel();
        smsRequestModel.org = param.org;
        smsRequestModel.domain = param.domain;
        smsRequestModel.appKey = param.appKey;
        smsRequestModel.appSecret = param.appSecret;
        smsRequestModel.code = param.code;
        smsRequestModel.mobile = param.mobile;
        smsRequestModel.deviceId = DeviceIds.getDeviceId(context);
        return smsRequestModel;
    }

    /**
     * 将字符串转成int, 如果是null就默认是0
     *
     * @param idStr id的字符串
     * @return id的int值
     */
    public static int parseIntOrZero(String idStr) {
        // Null, empty, non-numeric and out-of-range strings all end at 0. "42" gives 42 and "abc"
        // gives 0. "3000000000" is beyond int range, so parseInt throws NumberFormatException and
        // the result is 0. A caller therefore cannot tell a real "0" from a failed parse.
        if (!TextUtils.isEmpty(idStr)) {
            try {
                return Integer.parseInt(idStr);
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }
}
