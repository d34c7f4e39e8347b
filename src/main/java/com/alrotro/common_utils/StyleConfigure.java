/*
 * Declares an empty class with no fields or methods.
 */
package com.alrotro.common_utils;

public class StyleConfigure {
}
