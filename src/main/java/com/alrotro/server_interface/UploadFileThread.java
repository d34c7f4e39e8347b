/*
 * Uploads one local file to the server's avatar endpoint as a multipart POST. The constructor
 * builds the multipart body from the file path and the text fields, adds the Cookie header, and
 * hands both to a ClientPostRequestTask with this object as listener. run() executes the task on
 * this thread. reponse only reports whether the state was "success", with an error message
 * otherwise.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadFileThread extends Thread implements ResponseResultListener
{
    private ClientPostRequestTask  mtask = null;
    private String                    mfileName;
    
    public UploadFileThread(Handler handler,String fileName)
    {
        mfileName = fileName;
        
        String url = GlobalConfigure.getInstance()
                                    .getConfigureService()
                                    .getWebsiteURL()
                            + "/index.php?m=native&c=user&a=doAvatar";

        mtask = new ClientPostRequestTask(handler,url,this);
        // The file path goes to the task as the file part, and the map supplies the text fields
        // beside it.
        mtask.buildMultiParams(mfileName,buildMultiParams());
        mtask.buildHeader(buildHeader());
    }
    
    @Override
    public void interrupt()
    {
        mtask.interrupt();
        super.interrupt();
    }
    
    @Override
    public void run()
    {      
        mtask.run();
    }
    
    private HashMap<String, String> buildMultiParams()
    {
        // The key is read from the global configuration when the thread is built, not passed in. A
        // key stored after construction is not used for this upload.
        String securityKey = GlobalConfigure.getInstance()
                                            .getConfigureService()
                                            .getSecurityKey();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("securityKey",securityKey);
        map.put("csrf_token","aaa");
        map.put("_json","1");
        return map;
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
        ResponseResult rr = new ResponseResult();
        rr.isOK = false;
        try
        {

            JSONTokener jsonParse;
            jsonParse = new JSONTokener(json);
            JSONObject result = (JSONObject)jsonParse.nextValue();
            // A successful reply carries nothing else that is read; only the state matters.
            if(result.getString("state").equals("success"))
            {
                rr.isOK = true;
            }
            else
            {
                rr.isOK = false;
                // The first message entry is the error text. Without a message array, the catch
                // sets response_error.
                rr.errMsg = result.getJSONArray("message").getString(0);
            }
        }
        catch (JSONException e)
        {
            rr.isOK = false;
            rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }

        return rr;
    }
}
