/*
 * Shows the service clause page. onCreate makes the text view scrollable, installs the toolbar and
 * starts a ServiceClauseThread that reports back through mhandler. The handler fills the text view
 * with the clause rendered from HTML, or shows a toast on failure. onCreateOptionsMenu replaces
 * the action bar with a custom title bar whose back image closes the page. onDestroy stops the
 * worker and clears the handler queue.
 */
package com.alrotro.user_login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.server_interface.ServiceClauseThread;

public class ServiceClauseActivity extends ActionBarActivity {
	private TextView mclauseTV;
	
	private Thread mclauseThread;
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once onDestroy has dropped the thread reference, late messages are ignored so they
			// never touch a torn-down view.
			if(mclauseThread == null){
				return;
			}
			if(msg.what == 1){
				ServiceClauseThread.ClauseResult cr = (ServiceClauseThread.ClauseResult)msg.obj;
				// The clause arrives as HTML markup, so it is converted to styled text rather than
				// shown raw.
				mclauseTV.setText(Html.fromHtml(cr.clause));				
			}else{
				// On failure, arg1 carries a string resource id, which the int overload of
				// makeText resolves to text.
				Toast.makeText(ServiceClauseActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
			}
		}
	};
	   
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.service_clause_page);

		mclauseTV = (TextView)findViewById(R.id.clause_textView);
		// Lets the TextView scroll long clause text by itself, without an enclosing ScrollView.
		mclauseTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		Toolbar actionbar = (Toolbar)this.findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		
		// mhandler was created while the activity was being built on the main thread, so results
		// posted from this worker are handled on the UI thread.
		mclauseThread = new ServiceClauseThread(mhandler);
		mclauseThread.start();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		
	    LayoutInflater li = LayoutInflater.from(this);
	    // Inflated with no parent, hence the lint suppression; the layout params are supplied
	    // afterwards through setCustomView.
	    View v = li.inflate(R.layout.common_menu, null);
	    TextView titleTV = (TextView)v.findViewById(R.id.title_textView);
	    titleTV.setText(R.string.service_clause);
	    
	    ImageView backIV = (ImageView)v.findViewById(R.id.back_imageView);
	    backIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ServiceClauseActivity.this.finish();
			}
	    });

	    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
	    														ActionBar.LayoutParams.MATCH_PARENT);
	    lp.gravity = Gravity.CENTER_HORIZONTAL;
	    bar.setCustomView(v, lp);
	    bar.setDisplayShowCustomEnabled(true);

		return super.onCreateOptionsMenu(menu);
	}
	
	protected void onDestroy(){
		// Interrupt the worker without waiting for it, and drop its pending and later messages
		// so nothing reaches the activity after it is torn down.
		if(mclauseThread != null && mclauseThread.isAlive()){
			mclauseThread.interrupt();
			mclauseThread = null;
		}
		mhandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
