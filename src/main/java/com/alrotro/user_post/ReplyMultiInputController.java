package com.alrotro.user_post;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alrotro.R;

import java.util.ArrayList;

/**
 * The reply bar under a post: "write a reply" and Like; the reply opens into a text box with Send
 * and the tools of MultiInputController.
 */
public class ReplyMultiInputController extends LinearLayout {

	public static class ReplyMultiInputResult {
		public String text;
		public ArrayList<String> picsList;
		/**
		 * null when no link is held
		 */
		public LinkControl.LinkResult link;
	}

	private LinearLayout mbarLL;
	private LinearLayout minputLL;
	private Button mpraiseBn;
	private EditText meditText;
	private MultiInputController mtools;
	private ReplyMultiInputListener mlistener = null;

	public ReplyMultiInputController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.reply_multi_input_controller, this);
		mbarLL = (LinearLayout) findViewById(R.id.reply_bar_LinearLayout);
		minputLL = (LinearLayout) findViewById(R.id.input_LinearLayout);
		mpraiseBn = (Button) findViewById(R.id.praise_button);
		meditText = (EditText) findViewById(R.id.reply_editText);
		mtools = (MultiInputController) findViewById(R.id.multi_input_controller);
		mtools.initFocus(meditText);

		findViewById(R.id.reply_textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputController();
			}
		});
		mpraiseBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mlistener != null) {
					mlistener.praise();
				}
			}
		});
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mlistener != null) {
					mlistener.input(getResult());
				}
			}
		});
	}

	/**
	 * Shows the bar on the page whose root is given, and follows the soft keyboard over it.
	 */
	public void setLayoutListener(final LinearLayout root) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mtools.onGlobalLayout(root);
			}
		});
		setVisibility(VISIBLE);
	}

	public void setResultListener(ReplyMultiInputListener listener) {
		mlistener = listener;
	}

	/**
	 * Closes an open reply.
	 *
	 * @return true when the key was used so
	 */
	public boolean backKeyDown() {
		if (minputLL.getVisibility() == VISIBLE) {
			hideInputController();
			return true;
		}
		return false;
	}

	/**
	 * Shows that the user likes the post.
	 */
	public void setPraise() {
		mpraiseBn.setEnabled(false);
		mpraiseBn.setText(R.string.praised);
	}

	public void clear() {
		mtools.clear();
	}

	public void hideInputController() {
		MultiInputController.hideKeyboard(this);
		minputLL.setVisibility(GONE);
		mbarLL.setVisibility(VISIBLE);
	}

	public void pictureResult(Intent data, int resultCode) {
		mtools.pictureResult(data, resultCode);
	}

	public void cameraResult(Intent data, int resultCode) {
		mtools.cameraResult(data, resultCode);
	}

	private void showInputController() {
		mbarLL.setVisibility(GONE);
		minputLL.setVisibility(VISIBLE);
		if (mlistener != null) {
			mlistener.changeFocus();
		}
		meditText.requestFocus();
	}

	private ReplyMultiInputResult getResult() {
		MultiInputController.MultiInputResult r = mtools.getResult();
		ReplyMultiInputResult result = new ReplyMultiInputResult();
		result.text = r.text;
		result.picsList = r.picsList;
		result.link = r.link;
		return result;
	}
}
