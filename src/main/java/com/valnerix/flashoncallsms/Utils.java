/*
 * Holds one app-wide constant, the ACC_NAME string.
 */
package com.valnerix.flashoncallsms;

public class Utils {

	public static final String ACC_NAME = "Sample Author";
}
