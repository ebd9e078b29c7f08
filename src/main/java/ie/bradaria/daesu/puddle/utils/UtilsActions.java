/*
 * Holds a static application Context, fetched once when the class loads.
 */
package ie.bradaria.daesu.puddle.utils;

import android.content.Context;

import ie.bradaria.daesu.puddle.MainApplication;

public class UtilsActions {
	static final String TAG = "Utils";

	public static Context uContext = MainApplication.getAppContext();
}
