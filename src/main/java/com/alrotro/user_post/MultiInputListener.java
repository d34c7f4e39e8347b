package com.alrotro.user_post;

/**
 * What MultiInputController tells the page that holds it.
 */
public interface MultiInputListener {
	/**
	 * The pictures or the link changed.
	 */
	public void input(MultiInputController.MultiInputResult result);

	/**
	 * The soft keyboard closed.
	 */
	public void hide();

	/**
	 * The soft keyboard opened.
	 */
	public void show();
}
