package com.alrotro.common_ui;

import android.content.Context;

import com.alrotro.R;

/**
 * The waiting dialog with its default text, for waits that have nothing more to say.
 */
public class WaittingDialog extends HintWaittingDialog {

	public WaittingDialog(Context cx) {
		super(cx);
		setMessage(cx.getString(R.string.waiting));
	}
}
