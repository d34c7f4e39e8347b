/*
 * Clips drawing to a circle centred in the view whose diameter is the shorter side, so the
 * center-cropped picture shows round.
 */
package com.alrotro.common_ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to a circle, as used for portraits.
 */
public class RoundImageView extends ImageView {
	private Path mclip = new Path();

	public RoundImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt on each draw so size changes apply; e.g. a 200x120 view gives radius 60 at (100,
		// 60). save and restore keep the clip off later drawing.
		mclip.reset();
		mclip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mclip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
