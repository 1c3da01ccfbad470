/*
 * Persists app settings as key-value pairs in one private SharedPreferences file named
 * "cachevalue". Each setter opens the file, writes one key and commits; each getter reads that key
 * with a fixed fallback. The class holds no state of its own, so every call goes back to the
 * preferences and a value written by any setter is seen by any later getter. Keys are string
 * literals typed separately in each method, so a setter and its getter must keep the same spelling
 * and case, and renaming a key leaves the old stored value unread.
 */
package com.tortador.mr100.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class CacheStore {
	
	/**
	 * Store state switch
	 * The value is stored in SharedPreferences
	 */
	public static void setBoolean(Context context, String key, boolean value) {  
		// The generic switches live in the same file as the named settings, so a key passed here
		// can overwrite an entry such as "ShowData", and getShowData then returns that stored
		// value instead of its default.
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded; that flag is not passed back to the caller.
		editor.commit();
	}
	/**
	 * Read state switch
	 * Read value stored in SharedPreferences, false by default
	 * @param context
	 * @param key
	 */
	public static boolean getBoolean(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Falls back to false when the key was never written; SharedPreferences throws
		// ClassCastException if the key holds another type, e.g. getBoolean(context, "aileron")
		// after setAileron.
		return preferences.getBoolean(key, false);
	}

	/**
	 * Store wifi SSID 存放wifi SSID
	 */
	public static void setWifiSsid (Context context, String wifiSsid) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("wifi_ssid", wifiSsid);
		editor.commit();
	}
	public static String getWifiSsid (Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Returns the empty string rather than null when nothing was saved; saving null removes
		// the key, so the read then also yields "".
		return preferences.getString("wifi_ssid", "");
	}
	
	public static void setWifiPassword (Context context, String wifiPassword) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("wifi_password", wifiPassword);
		editor.commit();
	}


	public static String getWifiPassword (Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Like the SSID, an unsaved password reads back as the empty string.
		return preferences.getString("wifi_password", "");
	}
	
	public static void setAileron (Context context, int value) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("aileron", value);
		editor.commit();
	}
	public static int getAileron (Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Returns 32 until setAileron stores a value; the int is kept as given with no range
		// check, so setAileron(context, 40) makes this return 40.
		return preferences.getInt("aileron", 32);
	}
	

	public static void setLifting (Context context, int value) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("lifting", value);
		editor.commit();
	}
	
	public static int getLifting (Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Same scheme as the aileron value: key "lifting", default 32.
		return preferences.getInt("lifting", 32);
	}

	/**
	 * Stores the photo path used for sharing
	 */
	public static void setPictureSharePath(Context context, String path) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("pictureSharepath", path);
		editor.commit();
	}
	public static String getPictureSharePath(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// The key is spelled "pictureSharepath" with a lower-case p; a reader using different case
		// would get the "" default.
		return preferences.getString("pictureSharepath", "");
	}


	public static void setTextTitle(Context context, String title) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("TextTitle", title);
		editor.commit();
	}
	public static String getTextTitle(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		return preferences.getString("TextTitle", "");
	}


	/**
	 * Share state, 2 by default
	 */
	public static void setShareState(Context context, int shareState) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("Sharestate", shareState);
		editor.commit();
	}
	public static int getShareState(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		return preferences.getInt("Sharestate", 2);
	}
	public static void setFullScreen(Context context, int fullScreen) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("FullScreen", fullScreen);
		editor.commit();
	}
	public static int getFullScreen(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Reads 0 until setFullScreen stores another int.
		return preferences.getInt("FullScreen", 0);
	}

	public static void setIndoor(Context context, int indoor) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("Indoor", indoor);
		editor.commit();
	}
	public static void setDelay(Context context, int delay) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("Delay", delay);
		editor.commit();
	}
	public static int getDelay(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Reads 0 until setDelay stores another int.
		return preferences.getInt("Delay", 0);
	}
	public static void setShowData(Context context, boolean showData) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("ShowData", showData);
		editor.commit();
	}
	public static boolean getShowData(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Unlike the other boolean reads here, this one falls back to true, so it reports on
		// before setShowData is ever called.
		return preferences.getBoolean("ShowData", true);
	}

	public static void setReturnH264Activity(Context context, boolean returnH264Activity) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("returnH264Activity", returnH264Activity);
		editor.commit();
	}
	public static boolean getReturnH264Activity(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Reads false until setReturnH264Activity stores true.
		return preferences.getBoolean("returnH264Activity", false);
	}

	//declination
	public static void setDeclination(Context context, int declination) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("declination", declination);
		editor.commit();
	}

	public static int getDeclination(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Kept as a plain int with default 0; a negative value is stored and returned unchanged.
		return preferences.getInt("declination", 0);
	}
	public static void setCalibrationStatus(Context context, int status) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("calibration_status", status);
		editor.commit();
	}
	public static int getCalibrationStatus(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		// Reads 3 until setCalibrationStatus stores another int; setAccCalibrationStatus writes
		// the separate key "acc_calibration_status" and leaves this value alone.
		return preferences.getInt("calibration_status", 3);
	}

	public static void setAccCalibrationStatus(Context context, int status) {
		SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("acc_calibration_status", status);
		editor.commit();
	}


		public static void setArea (Context context, int value) {
			SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putInt("area", value);
			editor.commit();
		}
		
		public static int getArea (Context context) {
			SharedPreferences preferences = context.getSharedPreferences("cachevalue",Context.MODE_PRIVATE);
			// Falls back to 1, not 0, when no area was ever stored.
			return preferences.getInt("area", 1);
		}
		
}
