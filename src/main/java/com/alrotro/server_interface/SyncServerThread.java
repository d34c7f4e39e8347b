/*
 * Asks the server whether a security key still belongs to a logged-in user, and collects the
 * third-party platform app IDs the server returns. The constructor builds the whole POST request
 * up front: a form body and a Cookie header, with this object registered as the task's
 * ResponseResultListener. run() then executes the task on this thread. reponse turns the JSON
 * reply into a SyncServerInfo, where isOK tells whether the reply was read and isValidUser tells
 * whether the server sent user details.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;
import com.alrotro.user_login.ThirdLoginInfo;
import com.alrotro.user_private.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncServerThread extends Thread implements ResponseResultListener
{
    private ClientPostRequestTask mtask = null;
    private String                msecurityKey;
    
    public SyncServerThread(Handler handler,String securityKey)
    {
        // Stored before buildUrlEncodedParams runs below, because that method reads it to decide
        // whether to send the key.
        msecurityKey = securityKey;
        String url = GlobalConfigure.getInstance()
                                    .getConfigureService()
                                    .getWebsiteURL()
                            + "/index.php?m=native&c=user&a=checkLoginStatus";
        mtask = new ClientPostRequestTask(handler,url,this);
        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }
    
    @Override
    public void interrupt()
    {
        // Interrupts the request task as well as this thread, so a stop also reaches the request
        // itself.
        mtask.interrupt();
        super.interrupt();
    }
    
    @Override
    public void run()
    {
        // Calls the task's run directly, so the request runs on this thread and does not start
        // another.
        mtask.run();
    }
    
    private List<NameValuePair> buildUrlEncodedParams()
    {
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // With a null key the securityKey field is left out of the body, so the server sees only
        // csrf_token and _json.
        if(msecurityKey != null)
        {
            postParams.add(new BasicNameValuePair("securityKey",msecurityKey));
        }
        postParams.add(new BasicNameValuePair("csrf_token","aaa"));
        postParams.add(new BasicNameValuePair("_json","1"));
        return postParams;
    }
    
    private Header[] buildHeader()
    {
        // The cookie carries the same csrf_token value as the csrf_token form field.
        Header[] headers =
        { new BasicHeader("Cookie","csrf_token=aaa") };
        return headers;
    }
    @Override
    public ResponseResult reponse(String json)
    {
        SyncServerInfo ssi = new SyncServerInfo();
        ssi.isOK = false;
        try
        {
            JSONTokener jsonParse;
            jsonParse = new JSONTokener(json);
            JSONObject result = (JSONObject)jsonParse.nextValue();
            // Only the exact state "success" counts; any other state takes the message branch.
            if(result.getString("state").equals("success"))
            {                
                JSONObject data = result.getJSONObject("data");
                // The app ID array is required on success, and without it the whole reply becomes
                // a response error. Entries read before a failing one stay in tliList even though
                // isOK ends up false.
                JSONArray apps = data.getJSONArray("thirdPlatformAppid");
                for(int i=0; i<apps.length(); i++)
                {
                    JSONObject app = apps.getJSONObject(i);
                    ThirdLoginInfo tli = new ThirdLoginInfo();
                    tli.appName = app.getString("platformname");
                    tli.appID = app.getString("appId");
                    ssi.tliList.add(tli);
                }
                
                // userinfo is optional. Without it ui stays null and isValidUser is false, yet
                // isOK is still true. With it, username, avatar and gender are all required.
                if(data.has("userinfo"))
                {
                    ssi.ui = new UserInfo();
                    JSONObject ui = data.getJSONObject("userinfo");
                    ssi.ui.userName = ui.getString("username");
                    ssi.ui.userPortrait = ui.getString("avatar");
                    ssi.ui.userSex = ui.getInt("gender");
                    ssi.isValidUser = true;
                }
                else
                {
                    ssi.isValidUser = false;
                }

                ssi.isOK = true;
            }
            else
            {
                ssi.isOK = false;
                // Only the first entry of the message array is kept. A missing or empty array
                // falls through to the generic response_error text.
                ssi.errMsg = result.getJSONArray("message").getString(0);
            }
        }
        catch (JSONException e)
        {
            ssi.isOK = false;
            ssi.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }

        return ssi;
    }
    
    /**
     * Filled only by reponse. tliList starts empty, so callers can iterate it even when parsing
     * fails.
     */
    static public class SyncServerInfo extends ResponseResult
    {
        public boolean isValidUser;
        public UserInfo ui = null;
        public ArrayList<ThirdLoginInfo> tliList = new ArrayList<ThirdLoginInfo>();
    }

}
