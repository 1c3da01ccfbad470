package com.tortador.mr100.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class StringUtil {

	/**
	 * Removes the surrounding double quotes (") if both first and last characters are quotes.
	 */
	public static String stripQuotes(String string) {
		// A null string throws here.
		int length = string.length();
		// Needs at least two characters, so a lone quote is returned unchanged.
		if ((length >= 2) && string.substring(0, 1).equals("\"") && string.substring(length - 1, length).equals("\"")) {
			string = string.substring(1, length - 1);
		}
		return string;
	}

	/**
	 * Adds double quotes around the string unless it already starts or ends with one
	 */
	public static String addQuotes(String string) {
		int length = string.length();
		// Strings shorter than two characters always get quotes, so a lone quote becomes three. A
		// quote at only one end leaves the string unchanged, so "abc stays "abc.
		if ((length >= 2) && (string.substring(0, 1).equals("\"") || string.substring(length - 1, length).equals("\""))) {
			// A quote at either end exists -- do nothing
		}
		else {
			// No quote at either end -- add them
			string = "\"" + string + "\"";
		}

		return string;
	}
	//Gets the version name of this app
	public static String getVersionName(Context context) {
		String versionName = "";
		// Any failure, such as an unknown package name, is logged and yields an empty string.
		try {
			PackageManager pm = context.getPackageManager();
			// Get the packageinfo of this app's package name.
			// Parameter 1: package name
			// Parameter 2: flags for the extra information to return
			PackageInfo packageinfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageinfo.versionName;
			// A null or empty version name also falls through to an empty string.
			if (versionName != null && versionName.length() > 0) {
				return versionName;
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return "";
	}
}
