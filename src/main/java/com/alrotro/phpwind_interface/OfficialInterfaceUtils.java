/*
 * Endpoint paths appended to the phpwind base URL by the check tasks.
 */
package com.alrotro.phpwind_interface;

public class OfficialInterfaceUtils {
	public static final String CHECK_NEW_SITE = "/api/checksiteinfo";
	public static final String CHECK_UPGRADE = "/api/checkupgrade";
}
