package com.alibaba.doraemon.request;

/**
 * Follows a request: state 1 when it goes to the network, 3 when it is answered, 4 when it failed;
 * progress in percent while the body downloads.
 */
public interface InnerRequestListener {
	public void onProgressListener(Request request, int progress);

	public void onRequestStateListener(Request request, int state);
}
