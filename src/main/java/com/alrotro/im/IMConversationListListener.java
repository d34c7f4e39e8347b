package com.alrotro.im;

/**
 * What the conversation list tells the screen that holds it.
 */
public interface IMConversationListListener {
	public void hasNewMessage();

	public void hasNoneMessage();

	public void loginResult(boolean isLogin, String reason);

	public void kickout();
}
