package com.alrotro.user_post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alrotro.R;

/**
 * A text box with Send for a reply to a post or to one of its replies. It opens with start() and
 * closes with back, or when the soft keyboard goes down while the box is empty.
 */
public class SimpleReplyMultiInputController extends LinearLayout {

	public static class SimpleReplyMultiInputResult {
		public String text;
	}

	private EditText meditText;
	private SimpleReplyMultiInputListener mlistener = null;
	private boolean mkeyboardShown = false;

	public SimpleReplyMultiInputController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.simple_reply_multi_input_controller, this);
		meditText = (EditText) findViewById(R.id.reply_editText);
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mlistener != null) {
					SimpleReplyMultiInputResult result = new SimpleReplyMultiInputResult();
					result.text = meditText.getText().toString();
					mlistener.input(result);
				}
			}
		});
	}

	public void setLayoutListener(final LinearLayout root) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				boolean shown = MultiInputController.isKeyboardShown(root);
				if (mkeyboardShown && !shown && meditText.length() == 0) {
					setVisibility(GONE);
				}
				mkeyboardShown = shown;
			}
		});
	}

	public void setResultListener(SimpleReplyMultiInputListener listener) {
		mlistener = listener;
	}

	/**
	 * Closes the box when it is open.
	 *
	 * @return true when the key was used so
	 */
	public boolean backKeyDown() {
		if (getVisibility() == VISIBLE) {
			MultiInputController.hideKeyboard(this);
			setVisibility(GONE);
			return true;
		}
		return false;
	}

	public void clear() {
		meditText.setText("");
	}

	/**
	 * Opens the box and brings up the keyboard for it.
	 */
	public void start() {
		setVisibility(VISIBLE);
		if (mlistener != null) {
			mlistener.changeFocus();
		}
		meditText.requestFocus();
	}

	public void setReplyHint(String hint) {
		meditText.setHint(hint);
	}
}
