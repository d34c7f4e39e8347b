/*
 * Callbacks through which a third-party login reports success with the server result, user
 * cancellation, or an error message.
 */
package com.alrotro.user_login;

import com.alrotro.server_interface.LoginThread;

public interface ThirdLoginListener {
	public void loginOK(ThirdLoginClass.ThirdLoginAuthInfo authInfo, LoginThread.LoginResult lr);
	public void loginCancel(String appName);
	public void loginError(String appName, String errorMessage);
}
