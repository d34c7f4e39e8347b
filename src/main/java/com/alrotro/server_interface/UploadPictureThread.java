/*
 * Compresses a picture into a temporary file and uploads it as a multipart POST, returning the
 * attachment ID the server assigns. Unlike the other request threads, the body is built inside
 * run(), because the file to send exists only after compression there. The temporary file is
 * deleted after run() finishes either path. reponse reads the aid from the reply into an
 * UploadPictureResult.
 */
package com.alrotro.server_interface;

import android.os.Handler;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.net_utils.ClientPostRequestTask;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.net_utils.ResponseResultListener;

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadPictureThread extends Thread implements ResponseResultListener
{
    private ClientPostRequestTask  mtask = null;
    private String                    mpicName;
    private String                    mpageID;
    private String                    msecurityKey;
    /**
     * Shared suffix of the temporary file name; run() prefixes it with the thread ID.
     */
    private final static String        stmpCompressFile = "uploadCompressPicture.jpg";
    
    static public class UploadPictureResult extends ResponseResult
    {
        /**
         * Set only from a successful reply; otherwise it stays null.
         */
        public String aid;
    }
    
    public UploadPictureThread(Handler handler,String picName,String pageID,String securityKey)
    {
        mpicName = picName;
        mpageID = pageID;
        msecurityKey = securityKey;
        String url = GlobalConfigure.getInstance()
                                    .getConfigureService()
                                    .getWebsiteURL()
                            + "/index.php?m=native&c=upload&a=dorun";
        // Only the URL and listener are set here. The body and header are added in run after
        // compression.
        mtask = new ClientPostRequestTask(handler,url,this);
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
        // Each upload thread writes to its own file in the app's files directory, named by the
        // thread ID, and deletes it once the request has run.
        String picFile = GlobalConfigure.getInstance().getFilesDir() + "/" + getId() + "_" + stmpCompressFile;
        // mpicName is the source picture and picFile the compressed output. With thread ID 42 the
        // output is <files dir>/42_uploadCompressPicture.jpg.
        if(Utils.compressPicture(mpicName, picFile))
        {
            mtask.buildMultiParams(picFile,buildMultiParams());
            mtask.buildHeader(buildHeader());
            mtask.run();
        }
        else
        {
            String errMsg = "处理发送图片时出现系统错误";
            // Hands a fixed error message to the task's exception method; no request is sent on
            // this path.
            mtask.exception(errMsg);
        }
        // Runs on both paths. File.delete returns false without throwing if no file was written.
        new File(picFile).delete();
    }
    
    private HashMap<String, String> buildMultiParams()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("securityKey",msecurityKey);
        map.put("csrf_token","aaa");
        map.put("_json","1");
        // fid carries the page ID in the form body, next to the picture part.
        map.put("fid",mpageID);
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
        UploadPictureResult upr = new UploadPictureResult();
        upr.isOK = false;
        try
        {
            JSONTokener jsonParse;
            jsonParse = new JSONTokener(json);
            JSONObject result = (JSONObject)jsonParse.nextValue();
            if(result.getString("state").equals("success"))
            {
                JSONObject data = result.getJSONObject("data");
                // aid is required on success. If it is missing, the reply becomes a response error
                // and aid stays null.
                upr.aid = data.getString("aid");
                upr.isOK = true;
            }
            else
            {
                upr.isOK = false;
                upr.errMsg = result.getJSONArray("message").getString(0);
            }
        }
        catch (JSONException e)
        {
            upr.isOK = false;
            upr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }
        return upr;
    }
}
