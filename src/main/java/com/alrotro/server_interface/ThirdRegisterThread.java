/*
 * Registers a new local account linked to a third-party platform login. The caller fills a
 * ThirdRegisterInfo with the platform name, access token, open ID, both nicknames, sex and email.
 * The constructor turns it into a form body and Cookie header for a ClientPostRequestTask, with
 * this object as the listener, and run() executes the task on this thread. reponse reads the reply
 * into a RegisterResult that carries the new security key, the user's details and the
 * selrovelSetting values, or an error message.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.im.IMInfo;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;
import com.alrotro.user_private.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ThirdRegisterThread extends Thread implements ResponseResultListener
{
    private ThirdRegisterInfo       minfo;
    private ClientPostRequestTask      mtask = null;
    /**
     * Returned by reponse. On failure isOK is false and errMsg holds the text, while securityKey
     * may stay null.
     */
    static public class RegisterResult extends ResponseResult
    {
        public UserInfo ui = null;
        public IMInfo   imInfo = null;
        public String securityKey = null;
        
        /**
         * ui and imInfo are created here so reponse can fill their fields directly. The constructor is
         * package-private, so only classes in this package can create one.
         */
        RegisterResult()
        {
            ui = new UserInfo();
            imInfo = new IMInfo();
        }
    }
    
    /**
     * Each field becomes one form field: platformName as platformname, openID as oauth_uid,
     * thirdUserName as native_name, localUserName as username, and accessToken as access_token.
     */
    public static class ThirdRegisterInfo
    {
        public String platformName;//openID组织名称
        public String accessToken;
        public String openID;
        public String thirdUserName;//第三方组织返回的用户昵称
        public String localUserName;//用户自己指定的本地昵称
        public int    sex;
        public String email;
    }
    
    
    public ThirdRegisterThread(Handler handler,ThirdRegisterInfo info)
    {
        // minfo must be set before buildUrlEncodedParams runs below. The info is read only then,
        // as Strings and an int, so later changes to its fields do not reach the request.
        minfo = info;
        String url = GlobalConfigure.getInstance()
                                    .getConfigureService()
                                    .getWebsiteURL()
                            + "/index.php?m=native&c=user&a=openAccountRegister";
        mtask = new ClientPostRequestTask(handler,url,this);
        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }
    
    @Override
    public void interrupt()
    {
        // Stopping the task as well lets a request in progress end along with the thread.
        mtask.interrupt();
        super.interrupt();
    }
    
    @Override
    public void run()
    {       
        mtask.run();
    }
    
    private List<NameValuePair> buildUrlEncodedParams()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("access_token",minfo.accessToken));
        params.add(new BasicNameValuePair("oauth_uid",minfo.openID));
        params.add(new BasicNameValuePair("platformname",minfo.platformName));
        params.add(new BasicNameValuePair("native_name",minfo.thirdUserName));
        params.add(new BasicNameValuePair("username",minfo.localUserName));
        // The int is sent as its decimal text, so a sex of 1 becomes "1".
        params.add(new BasicNameValuePair("sex",""+minfo.sex));
        params.add(new BasicNameValuePair("email",minfo.email));
        // Matches the csrf_token cookie from buildHeader.
        params.add(new BasicNameValuePair("csrf_token","aaa"));
        params.add(new BasicNameValuePair("_json","1"));
        return params;
    }
    
    private Header[] buildHeader()
    {
        Header[] headers =
        { new BasicHeader("Cookie","csrf_token=aaa") };
        return headers;
    }
    @Override
    public ResponseResult reponse(String json)
    {
        RegisterResult rr = new RegisterResult();
        rr.isOK = false;
        try
        {
            JSONTokener jsonParse;
            jsonParse = new JSONTokener(json);
            JSONObject result = (JSONObject)jsonParse.nextValue();
            if(result.getString("state").equals("success"))
            {
                JSONObject data = result.getJSONObject("data");
                // Unlike the login reply, securityKey is required here. Without it the reply
                // counts as a response error.
                rr.securityKey = data.getString("securityKey");
                
                JSONObject userinfo = data.getJSONObject("userinfo");
                // uid and gender must be integers or numeric text that getInt can convert, such as
                // "12"; any other value makes parsing fail.
                rr.ui.userID = userinfo.getInt("uid");
                rr.ui.userName = userinfo.getString("username");
                rr.ui.userPortrait = userinfo.getString("avatar");
                rr.ui.userSex = userinfo.getInt("gender");
                
                // Every selrovelSetting key is required. One missing key fails the reply, even
                // though userinfo was already read.
                JSONObject iminfo = data.getJSONObject("selrovelSetting");
                rr.imInfo.isRegisterIM = iminfo.getBoolean("selrovelOK");
                rr.imInfo.org = iminfo.getString("org");
                rr.imInfo.domain = iminfo.getString("domain");
                rr.imInfo.appKey = iminfo.getString("appKey");
                rr.imInfo.openID = iminfo.getString("openid");
                rr.imInfo.secretToken = iminfo.getString("secretToken");
                rr.isOK = true;
            }
            else
            {
                // The first entry of the message array becomes the error text. A missing array
                // leads to the generic response_error below.
                rr.errMsg = result.getJSONArray("message").getString(0);
                rr.isOK = false;
            }
        }
        catch (JSONException e)
        {
            // Fields read before the failure stay in rr; only isOK and errMsg mark the failure.
            rr.isOK = false;
            rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }
        

        return rr;
    }
}
