package com.alrotro.user_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alrotro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The input tools under a text box: faces go into the text, up to nine pictures (from the gallery
 * or the camera) and one link are held beside it. One tool panel shows at a time, and none while
 * the soft keyboard is up. The host activity hands back the results of requests 98 (topic), 99
 * (pictures) and 100 (camera).
 */
public class MultiInputController extends LinearLayout implements FaceControl.onSelectedFaceListener,
		PictureControlListener, LinkControlListener {
	public static final int TOPIC_RESULT = 98;
	public static final int CAMERA_RESULT = 100;
	/**
	 * The extra of a topic result: the topic's name, put into the text as #name#.
	 */
	public static final String PARAM_TOPIC = "topic";

	public static class MultiInputResult {
		public String text;
		public ArrayList<String> picsList;
		/**
		 * null when no link is held
		 */
		public LinkControl.LinkResult link;
	}

	private EditText meditText;
	private MultiInputListener mlistener = null;
	private FaceControl mfaceControl;
	private PictureControl mpictureControl;
	private LinkControl mlinkControl;
	private String mcameraFile = null;
	private boolean mkeyboardShown = false;

	public MultiInputController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.multi_input_controller, this);
		mfaceControl = (FaceControl) findViewById(R.id.face_control);
		mpictureControl = (PictureControl) findViewById(R.id.picture_control);
		mlinkControl = (LinkControl) findViewById(R.id.link_control);
		mfaceControl.setOnSelectedFaceListener(this);
		mpictureControl.setStateChangeListener(this);
		mlinkControl.setStateChangeListener(this);
		findViewById(R.id.face_button).setOnClickListener(new PanelListener(mfaceControl));
		findViewById(R.id.picture_button).setOnClickListener(new PanelListener(mpictureControl));
		findViewById(R.id.link_button).setOnClickListener(new PanelListener(mlinkControl));
		findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCamera();
			}
		});
	}

	/**
	 * The text box the faces go into; it takes the focus.
	 */
	public void initFocus(EditText editText) {
		meditText = editText;
		meditText.requestFocus();
	}

	public void setInputListener(MultiInputListener listener) {
		mlistener = listener;
	}

	public void onStop() {
		hideKeyboard(this);
	}

	public void onRestart() {
		if (!isPanelShown()) {
			meditText.requestFocus();
		}
	}

	/**
	 * Called on each layout pass of the page's root: follows the soft keyboard.
	 */
	public void onGlobalLayout(View root) {
		boolean shown = isKeyboardShown(root);
		if (shown == mkeyboardShown) {
			return;
		}
		mkeyboardShown = shown;
		if (shown) {
			hidePanels();
		}
		if (mlistener != null) {
			if (shown) {
				mlistener.show();
			} else {
				mlistener.hide();
			}
		}
	}

	public void pictureResult(Intent data, int resultCode) {
		mpictureControl.selectResult(data, resultCode);
	}

	public void cameraResult(Intent data, int resultCode) {
		if (resultCode == Activity.RESULT_OK && mcameraFile != null) {
			showPanel(mpictureControl);
			mpictureControl.setPicture(mcameraFile);
		}
	}

	public void topicResult(Intent data, int resultCode) {
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(PARAM_TOPIC) != null) {
			meditText.getText().insert(Math.max(meditText.getSelectionStart(), 0),
					"#" + data.getStringExtra(PARAM_TOPIC) + "#");
		}
	}

	public MultiInputResult getResult() {
		MultiInputResult result = new MultiInputResult();
		result.text = meditText.getText().toString();
		result.picsList = mpictureControl.getSelectedPictures();
		result.link = mlinkControl.getLink();
		return result;
	}

	/**
	 * Empties the text and drops the pictures and the link.
	 */
	void clear() {
		meditText.setText("");
		mpictureControl.clear();
		mlinkControl.clear();
		hidePanels();
	}

	/**
	 * Puts the face into the text at the cursor: its string, drawn as the face.
	 */
	@Override
	public void onSelectedItem(Drawable face, String des) {
		Drawable d = (face.getConstantState() != null) ? face.getConstantState().newDrawable() : face;
		int size = (int) (meditText.getTextSize() * 1.5f);
		d.setBounds(0, 0, size, size);
		SpannableString ss = new SpannableString(des);
		ss.setSpan(new ImageSpan(d), 0, des.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		meditText.getText().insert(Math.max(meditText.getSelectionStart(), 0), ss);
	}

	/**
	 * Deletes the face or the character before the cursor.
	 */
	@Override
	public void delete() {
		Editable text = meditText.getText();
		int end = meditText.getSelectionStart();
		if (end <= 0) {
			return;
		}
		int start = end - 1;
		for (ImageSpan span : text.getSpans(start, end, ImageSpan.class)) {
			if (text.getSpanEnd(span) == end) {
				start = text.getSpanStart(span);
			}
		}
		text.delete(start, end);
	}

	/**
	 * The pictures or the link changed.
	 */
	@Override
	public void stateChange(boolean isEmpty) {
		if (mlistener != null) {
			mlistener.input(getResult());
		}
	}

	static boolean isKeyboardShown(View root) {
		Rect r = new Rect();
		root.getWindowVisibleDisplayFrame(r);
		int height = root.getRootView().getHeight();
		return height - r.bottom > height / 4;
	}

	static void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void startCamera() {
		if (mpictureControl.isFull()) {
			Toast.makeText(getContext(), R.string.picture_max_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				getContext().getPackageName());
		if (!dir.exists() && !dir.mkdirs()) {
			Toast.makeText(getContext(), R.string.camera_file_error, Toast.LENGTH_SHORT).show();
			return;
		}
		File file = new File(dir, "post_camera_" + System.currentTimeMillis() + ".jpg");
		mcameraFile = file.getPath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		((Activity) getContext()).startActivityForResult(intent, CAMERA_RESULT);
	}

	private boolean isPanelShown() {
		return mfaceControl.getVisibility() == VISIBLE || mpictureControl.getVisibility() == VISIBLE
				|| mlinkControl.getVisibility() == VISIBLE;
	}

	private void hidePanels() {
		mfaceControl.setVisibility(GONE);
		mpictureControl.setVisibility(GONE);
		mlinkControl.setVisibility(GONE);
	}

	private void showPanel(View panel) {
		hideKeyboard(this);
		hidePanels();
		panel.setVisibility(VISIBLE);
	}

	/**
	 * Opens its panel, or closes it when it is open.
	 */
	private class PanelListener implements View.OnClickListener {
		private View mpanel;

		public PanelListener(View panel) {
			mpanel = panel;
		}

		@Override
		public void onClick(View v) {
			if (mpanel.getVisibility() == VISIBLE) {
				hidePanels();
			} else {
				showPanel(mpanel);
			}
		}
	}
}
