/*
 * Holds the flashlight permission name as a string constant under permission.
 */
package com.valnerix.flashoncallsms;

public final class Manifest
{
	public static final class permission
	{
		public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
	}
}
