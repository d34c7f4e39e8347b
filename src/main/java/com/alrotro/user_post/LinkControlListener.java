/*
 * Told by LinkControl whether its link was removed (true) or added (false).
 */
package com.alrotro.user_post;

public interface LinkControlListener {
	public void stateChange(boolean isEmpty);
}
