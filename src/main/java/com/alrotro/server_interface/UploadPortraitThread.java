/*
 * Wraps an UploadFileThread for a portrait image and turns its raw result into two simple messages
 * for the caller's handler. start() launches the upload with an internal handler. That handler
 * receives the upload's message, maps it to UPLOAD_OK or UPLOAD_FAIL with an error text in obj,
 * and forwards it to the handler given at construction. stop() interrupts a running upload and
 * waits for it to end.
 */
package com.alrotro.server_interface;

import android.os.Handler;
import android.os.Message;

import com.alrotro.R;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ResponseResult;

public class UploadPortraitThread
{
    /**
     * what codes of messages sent to the caller's handler. UPLOAD_FAIL messages carry an error
     * String in obj.
     */
    public final static int UPLOAD_OK             = 10;
    public final static int UPLOAD_FAIL           = 11;
    
    private Thread   muploadThread = null;
    private Handler mhandler;
    private String  mfilePath;

    public UploadPortraitThread(String filePath,Handler handler)
    {
        mfilePath = filePath;
        mhandler = handler;
    }
    
    public void start()
    {
        // Each call starts a new upload thread and replaces the reference, so stop() only reaches
        // the latest one.
        muploadThread = new UploadFileThread(mdownHandler,mfilePath);
        muploadThread.start();
    }
    
    public void stop()
    {
        try
        {
            if(muploadThread!=null && muploadThread.isAlive())
            {
                muploadThread.interrupt();
                // join blocks the calling thread until the upload thread has finished. An
                // interrupt during the wait ends the wait silently.
                muploadThread.join();
            }
        }
        catch (InterruptedException e)
        {
        }
    }
    
    

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so
     * UploadPortraitThread must be created on a thread that has a Looper, such as the main thread.
     */
    private Handler mdownHandler = new Handler()
                                 {

                                     @Override
                                     public void handleMessage(Message msg)
                                     {
                                         super.handleMessage(msg);
                                         Message upMsg = Message.obtain();
                                         // A what of 1 is the case where obj is read as a
                                         // ResponseResult. Any other what is reported as a network
                                         // error.
                                         if(msg.what == 1)
                                         {
                                             ResponseResult rr = (ResponseResult)msg.obj;
                                             if(rr.isOK)
                                             {
                                                 upMsg.what = UPLOAD_OK;
                                             }
                                             else
                                             {
                                                 upMsg.what = UPLOAD_FAIL;
                                                 upMsg.obj = rr.errMsg;
                                             }
                                         }
                                         else
                                         {
                                             upMsg.what = UPLOAD_FAIL;
                                             String err = GlobalConfigure.getInstance()
                                                                         .getResources()
                                                                         .getString(R.string.network_error)
                                                                         .toString();
                                             upMsg.obj = err;
                                         }
                                         // A fresh message goes to the caller's handler in every
                                         // case, so each incoming message yields exactly one
                                         // outgoing message.
                                         mhandler.sendMessage(upMsg);
                                     }

                                 };
}
