/*
 * Shows a verification image fetched from the website and returns the code the user types to the
 * calling activity. onCreate starts a DownloadFileThread that saves the image to a fixed file
 * under the app files dir while a waiting dialog is shown. The thread reports back through
 * mhandler, which dismisses the dialog and then either decodes that file into the ImageView or
 * shows a toast. The change link repeats the same download with a fresh rand value. onDestroy sets
 * mdestroyed and drops queued messages so that a late reply touches no views.
 */
package com.alrotro.user_login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.common_utils.Utils;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.server_interface.DownloadFileThread;

import java.util.Date;
import java.util.Random;

public class VerificationCodeActivity extends ActionBarActivity {

    private ImageView mcodeIV;
    private EditText mcodeET;
    private TextView mchangeTV;
    private Button mokBn;
    
    private HintWaittingDialog mpd;
    private Thread mdownloadVCThread = null;
    /**
     * Set in onDestroy; mhandler checks it first, so a download that finishes after teardown is
     * ignored.
     */
    private boolean mdestroyed = false;
    private final String scodeFileName = "login_verifycode";
    /**
     * Built in onCreate from the files dir; every download overwrites this one file, and
     * loadVerifyCode reads it back after a successful reply.
     */
    private String mcodeFilePath;   
    /**
     * Intent extra key under which the OK button returns the typed code with RESULT_OK.
     */
    public static final String VCODE = "vcode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_code_page);

        mcodeIV = (ImageView) findViewById(R.id.code_imageView);
        mcodeET = (EditText) findViewById(R.id.code_editText);
        mcodeET.addTextChangedListener(new CodeTextWatcher());
        
        mchangeTV = (TextView) findViewById(R.id.change_textView);
        mchangeTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the old entry, which also disables OK through CodeTextWatcher, then
                // downloads a new image into the same file with a new rand value and a cookie
                // built again from Utils.getUUID().
                mcodeET.setText("");
                String cookie = "csrf_token=aaa; PHPSESSID=" + Utils.getUUID();
                String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() 
                		+ "/index.php?m=verify&a=get&rand=" + getRandom();
                mdownloadVCThread = new DownloadFileThread(mhandler, url, mcodeFilePath, cookie);
                mdownloadVCThread.start();
                mpd.show();
            }
        });
        
        mokBn = (Button) findViewById(R.id.ok_button);
        // Starts disabled; CodeTextWatcher enables it only while the field holds at least one
        // character, so an empty code is never returned.
        mokBn.setEnabled(false);
        mokBn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.putExtra(VCODE, mcodeET.getText().toString());
            	setResult(RESULT_OK, intent);
        		finish();
            }
        });
        
        //显示下载验证码
        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        
        // mcodeFilePath and mpd must be set before the first download starts below, since mhandler
        // uses both when the reply arrives.
        mcodeFilePath = GlobalConfigure.getInstance().getFilesDir().getPath() + "/" + scodeFileName;
        mpd = new HintWaittingDialog(this);
        mpd.setMessage(getResources().getString(R.string.get_verify_code));
        
        String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL() 
        		+ "/index.php?m=verify&a=get&rand=" + getRandom();
        
        String cookie = "csrf_token=aaa; PHPSESSID=" + Utils.getUUID();
        mdownloadVCThread = new DownloadFileThread(mhandler, url, mcodeFilePath, cookie);
        mdownloadVCThread.start();     
        mpd.show();

    }

    @Override
    protected void onDestroy() {
        mdestroyed = true;
        // Removing queued messages covers replies already posted, and the mdestroyed flag covers
        // replies posted after this point.
        mhandler.removeCallbacksAndMessages(null);
        if (mdownloadVCThread != null) {
            mdownloadVCThread.interrupt();
        }
        if (mpd.isShowing()) {
            mpd.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        // Replaces the action bar content with the common_menu layout stretched to full size,
        // which holds the page title and a back icon.
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View customMenu = inflater.inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
        		ActionBar.LayoutParams.MATCH_PARENT,
        		ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);      
        
        TextView titleTX = (TextView) customMenu.findViewById(R.id.title_textView);
        titleTX.setText(getResources().getString(R.string.verification_code_page_title));
        
        ImageView cancelIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
        cancelIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {   
            	// Back returns RESULT_CANCELED with no intent, so the caller gets no VCODE extra.
            	setResult(RESULT_CANCELED, null);
        		finish();
            }
        });
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * decodeFile yields null for a missing or undecodable file, and the previous image then stays
     * in place.
     */
    private void loadVerifyCode(String filePath) {
        //显示图像     
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        if (bm != null) {
            mcodeIV.setImageBitmap(bm);
        }        
    }
    
   /**
    * Seeds Random with the current time in milliseconds and returns its first nextLong as text, so
    * request URLs differ; two calls in the same millisecond give the same value.
    */
   private String getRandom() {
    	Date d = new Date();
		Random rd = new Random(d.getTime());
		String rand = rd.nextLong() + "";
		
		return rand;
    }
    
    private class CodeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                mokBn.setEnabled(true);
            } else {
                mokBn.setEnabled(false);
            }            
        }
        
    }
    
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mdestroyed) {
                return;
            }
            // what 1 marks a finished download carrying a ResponseResult in obj; isOK decides
            // between showing the saved image and showing an error toast.
            if (msg.what == 1) {
                mpd.dismiss();
                
                ResponseResult rr = (ResponseResult) msg.obj;
                if (rr.isOK) {
                    //成功下载到验证码
                    loadVerifyCode(mcodeFilePath);
                } else {
                    //出错
                    Toast.makeText(VerificationCodeActivity.this, 
                    		R.string.get_verify_code_error, 
                    		Toast.LENGTH_SHORT).show();
                }

            } else  {
                // Any other what value is shown as an error whose text comes from the string
                // resource id in arg1.
                mpd.dismiss();
                Toast.makeText(VerificationCodeActivity.this, 
                		getResources().getString(msg.arg1), 
                		Toast.LENGTH_SHORT).show(); 
            } 
        }   
    };

}
