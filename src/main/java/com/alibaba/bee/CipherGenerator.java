package com.alibaba.bee;

/**
 * Makes the password of an encrypted database (DBManager.setCryptEnabled).
 */
public interface CipherGenerator {

	String generate();
}
