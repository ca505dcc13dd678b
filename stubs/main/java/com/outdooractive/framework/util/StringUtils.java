/*
 * Stand-in for the Outdooractive framework's StringUtils, which no registry serves: only the method that this
 * app part calls.
 */
package com.outdooractive.framework.util;

public class StringUtils {

	/** True if both strings are null or equal. **/
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
