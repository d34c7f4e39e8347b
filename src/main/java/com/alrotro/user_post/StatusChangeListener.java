package com.alrotro.user_post;

import android.view.View;

/**
 * How a picture holder of PictureControl reports its taps.
 */
public interface StatusChangeListener {
	/**
	 * The delete mark of the picture with this id, held in view v, was tapped.
	 */
	public void cancelImage(int id, View v);

	/**
	 * The empty "add" holder was tapped.
	 */
	public void setImage();
}
