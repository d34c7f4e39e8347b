package com.taobao.statistic;

/**
 * Stand-in for the TBS analytics SDK (see TBS): the control types of click events.
 */
public enum CT {
	Button
}
