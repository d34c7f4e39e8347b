package com.alrotro.user_post;

public interface ReplyMultiInputListener {
	/**
	 * Send was tapped.
	 */
	public void input(ReplyMultiInputController.ReplyMultiInputResult result);

	/**
	 * Like was tapped.
	 */
	public void praise();

	/**
	 * The input opens: the page brings up the soft keyboard.
	 */
	public void changeFocus();
}
