package com.alrotro.im;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alrotro.R;

public class IMUtil {

	public interface DialogCallback {
		public void onPositive();
	}

	/**
	 * Asks with OK and Cancel; only OK calls back.
	 */
	public static void showAlertDialog(Context context, String message, final DialogCallback callback) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onPositive();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
