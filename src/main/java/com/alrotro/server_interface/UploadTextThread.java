/*
 * Posts a text entry to a page, together with the current location and optional attached picture
 * IDs. The constructor builds the form body, a fid URL parameter for the page and the Cookie
 * header, and passes all of them to a ClientPostRequestTask with this object as listener. run()
 * executes the task on this thread. reponse reports only whether the reply state was "success",
 * with the server's first message on refusal.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.LocationService;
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

public class UploadTextThread extends Thread implements ResponseResultListener
{
    private ClientPostRequestTask      mtask = null;
    private String                    mpageID;
    private String                    mtext;
    /**
     * May be null, in which case no attachment fields are sent.
     */
    private ArrayList<String>         mpictureIDs;
    private String                    msecurityKey;

    public UploadTextThread(Handler handler,String pageID,String text,ArrayList<String> pictureIDs,String securityKey)
    {
        mpageID = pageID;
        mtext = text;
        mpictureIDs = pictureIDs;
        msecurityKey = securityKey;
        String url = GlobalConfigure.getInstance()
                                    .getConfigureService()
                                    .getWebsiteURL()
                            + "/index.php?m=native&c=post&a=doadd";
        mtask = new ClientPostRequestTask(handler,url,this);
        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        // The page ID goes into the URL as fid, while everything else goes in the form body.
        mtask.buildUrlParams(buildUrlParams());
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
    
    
    private List<NameValuePair> buildUrlParams()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fid",mpageID));
        return params;
    }
    
    private List<NameValuePair> buildUrlEncodedParams()
    {
        // The location is read when the thread is built, because the constructor calls this
        // method. Later location changes do not reach the request.
        LocationService.LocationInfo li = LocationService.getLocation();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("securityKey",msecurityKey));
        params.add(new BasicNameValuePair("csrf_token","aaa"));
        params.add(new BasicNameValuePair("_json","1"));
        params.add(new BasicNameValuePair("atc_content",mtext));
        params.add(new BasicNameValuePair("pid",""));
        params.add(new BasicNameValuePair("tid",""));
        params.add(new BasicNameValuePair("created_address",li.location));
        params.add(new BasicNameValuePair("area_code",li.cityCode));
        params.add(new BasicNameValuePair("special","default"));
        params.add(new BasicNameValuePair("reply_notice","1"));
        if(mpictureIDs != null)
        {
            for(int len = mpictureIDs.size(),i=0; i<len; i++)
            {
                // Each picture ID becomes its own key with an empty description, so the IDs "5"
                // and "9" give flashatt[5][desc] and flashatt[9][desc].
                String flashatt = "flashatt["+mpictureIDs.get(i)+"][desc]";
                params.add(new BasicNameValuePair(flashatt,""));
            }
        }
        return params;
    }
    
    /**
     * Called from the constructor. The cookie value matches the csrf_token field in the body.
     */
    protected Header[] buildHeader()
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
            JSONObject response = (JSONObject)jsonParse.nextValue();
            // On any state other than "success", isOK stays false from its initial setting and
            // only errMsg is filled.
            if(response.getString("state").equals("success"))
            {
                rr.isOK = true;
            }
            else
            {
                // A missing message array throws and is caught below, which gives response_error
                // instead.
                rr.errMsg = response.getJSONArray("message").getString(0);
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
