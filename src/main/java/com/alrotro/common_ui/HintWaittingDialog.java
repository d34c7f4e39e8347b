/*
 * Borderless waiting dialog with a transparent window background that shows a text hint;
 * setMessage may be called before or after the view exists.
 */
package com.alrotro.common_ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.alrotro.R;

public class HintWaittingDialog extends Dialog {

	// UI
	private TextView mcontent = null;
	
	private String mtext = "";
	public HintWaittingDialog(Context cx) {
		super(cx);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hint_waitting_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mcontent = (TextView) findViewById(R.id.hint_textView);
	}

	public void setMessage(String hint) {
		mtext = hint;
		// Before onCreate runs, the view is null, so the text is only stored and applied later in
		// show().
		if (mcontent != null) {
			mcontent.setText(mtext);
		}
	}

	@Override
	public void show() {
		super.show();
		// super.show() triggers onCreate on first display, so mcontent is assigned by this point
		// and the stored hint is applied.
		mcontent.setText(mtext);
	}
}
