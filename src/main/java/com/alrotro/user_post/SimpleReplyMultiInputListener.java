package com.alrotro.user_post;

public interface SimpleReplyMultiInputListener {
	/**
	 * Send was tapped.
	 */
	public void input(SimpleReplyMultiInputController.SimpleReplyMultiInputResult result);

	/**
	 * The input opens: the page brings up the soft keyboard.
	 */
	public void changeFocus();
}
