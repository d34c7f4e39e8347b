/*
 * Logs in with a third-party platform account by posting the platform name, the user's open ID and
 * the platform access token to the server. The constructor stores the three values, builds the
 * form body and Cookie header, and hands them to a ClientPostRequestTask with this object as its
 * listener. run() executes that task on this thread. reponse reads the reply into a
 * LoginThread.LoginResult that holds the security key, the user's details and the selrovelSetting
 * values, or an error message.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ThirdLoginThread extends Thread implements ResponseResultListener
{
    private ClientPostRequestTask mtask = null;
    private String                mopenID;
    private String                maccessToken;
    private String                mappName;
    
    public ThirdLoginThread(Handler handler,String appName,String openID,String accessToken)
    {
        // These must be set before buildUrlEncodedParams is called below, because that method
        // copies them into the body.
        mopenID = openID;
        maccessToken = accessToken;
        mappName = appName;
        String url = GlobalConfigure.getInstance()
                                    .getConfigureService()
                                    .getWebsiteURL()
                            + "/index.php?m=native&c=user&a=openAccountLogin";
        mtask = new ClientPostRequestTask(handler,url,this);
        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }
    
    @Override
    public void interrupt()
    {
        // Interrupting the task first lets a request in progress stop, not only this thread.
        mtask.interrupt();
        super.interrupt();
    }
    
    @Override
    public void run()
    {
        mtask.run();
    }
    
    
    /**
     * openID is sent as oauth_uid and appName as platformname, one pair each, in this order.
     */
    private List<NameValuePair> buildUrlEncodedParams()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("access_token",maccessToken));
        params.add(new BasicNameValuePair("oauth_uid",mopenID));
        params.add(new BasicNameValuePair("platformname",mappName));
        
        // Same csrf_token value as in the Cookie header from buildHeader.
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
        LoginThread.LoginResult lr = new LoginThread.LoginResult();
        lr.isOK = false;

        try
        {
            JSONTokener jsonParse;
            jsonParse = new JSONTokener(json);
            JSONObject result = (JSONObject)jsonParse.nextValue();
            // Any state other than "success" is a refusal and takes the message branch.
            if(result.getString("state").equals("success"))
            {
                lr = new LoginThread.LoginResult();
                JSONObject data = result.getJSONObject("data");
                // securityKey is optional in a login reply. Without it, the result's securityKey
                // keeps whatever value LoginResult gives it.
                if(data.has("securityKey"))
                {
                    lr.securityKey = data.getString("securityKey");
                }
                
                // userinfo and selrovelSetting and all their keys are required. A missing key or an
                // unreadable value type throws JSONException and fails the whole reply.
                JSONObject userinfo = data.getJSONObject("userinfo");
                lr.ui.userID = userinfo.getInt("uid");
                lr.ui.userName = userinfo.getString("username");
                lr.ui.userPortrait = userinfo.getString("avatar");
                lr.ui.userSex = userinfo.getInt("gender");
                
                JSONObject iminfo =  data.getJSONObject("selrovelSetting");
                // getBoolean accepts a JSON boolean or the text "true" or "false"; any other value
                // fails the reply.
                lr.imInfo.isRegisterIM = iminfo.getBoolean("selrovelOK");
                lr.imInfo.org = iminfo.getString("org");
                lr.imInfo.domain = iminfo.getString("domain");
                lr.imInfo.appKey = iminfo.getString("appKey");
                lr.imInfo.openID = iminfo.getString("openid");
                lr.imInfo.secretToken = iminfo.getString("secretToken");
                lr.isOK = true;
            }
            else
            {
                // Keeps the first entry of the message array as the error text. Without that
                // array, the catch below supplies response_error instead.
                lr.errMsg = result.getJSONArray("message").getString(0);
                lr.isOK = false;
            }
        }
        catch (JSONException e)
        {
            // Any missing required key or wrong type ends here. Fields read before the failure
            // stay in lr, and only isOK and errMsg mark the failure.
            lr.isOK = false;
            lr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }
        

        return lr;
    }
}
