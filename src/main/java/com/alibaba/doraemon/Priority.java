package com.alibaba.doraemon;

/**
 * Task priority, declared from lowest to highest: the thread pool runs a greater value first.
 */
public enum Priority {
	LOW, NORMAL, IMMEDIATE
}
