/*
 * Logs at info level, tagged with the source class's simple name.
 */
package de.mirorix.util;

import android.util.Log;

public class AppLog {

	public static void info(Class<?> source, String message) {
		Log.i(source.getSimpleName(), message);
	}
}
