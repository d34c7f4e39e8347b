/*
 * Holds the minimum reply text length that is checked before a reply is sent.
 */
package com.alrotro.user_post;

public class PostLimitUtils {

	public final static int sminTextLen	= 3;
	
}
