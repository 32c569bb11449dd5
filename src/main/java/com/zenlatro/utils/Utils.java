/*
 * Collects static helpers shared by the app: string and number parsing with defaults, private
 * SharedPreferences access, conversion between lists and comma-joined text, hex output, a typeface
 * swap over a view tree, and a one-button alert built on WittiAlert over the activity's content
 * frame from getRootView.
 */
package com.zenlatro.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlatro.notti.R;
import com.zenlatro.widget.WittiAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils {
	/**
	 * The app's typeface. No font file ships with the app, so a system family serves.
	 */
	private static final Typeface APP_TYPEFACE = Typeface.create("sans-serif", Typeface.NORMAL);

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	public static String getSPValue(Context context, String spName, String key) {
		// A key never saved reads as null.
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void saveSPValue(Context context, String spName, String key, String value) {
		// commit writes synchronously before returning; its success flag is dropped.
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static int parseInt(String str, int defValue) {
		try {
			// trim lets " 12 " parse, and null or non-numeric text throws into the catch, so both
			// give defValue.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static double parseDouble(String str, double defValue) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * Reads comma-joined ints, as join writes them: "1,-2" gives {1, -2}.
	 */
	public static int[] parseIntArray(String str) {
		// No default here: an empty string splits to one empty part whose parse throws
		// NumberFormatException.
		String[] parts = str.split(",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	/**
	 * An empty list gives an empty string; each element goes through String.valueOf, so a null
	 * element appears as "null".
	 */
	public static String join(List<?> list, String splitter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(splitter);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * A new list the caller may change; the array stays as it is.
	 */
	public static List<String> arrayToList(String[] array) {
		return new ArrayList<String>(Arrays.asList(array));
	}

	public static boolean isInArray(String[] array, String value) {
		return Arrays.asList(array).contains(value);
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Two uppercase hex digits per byte, read as unsigned: {10, -1} gives "0AFF".
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * Recurses into nested groups; buttons and other TextView subclasses get the typeface too, and
	 * activity is only passed down.
	 */
	public static void changeFonts(ViewGroup root, Activity activity) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView) {
				TextView tv = (TextView) child;
				// Keeps each view's bold or italic style; a view with no typeface counts as
				// normal.
				tv.setTypeface(APP_TYPEFACE, tv.getTypeface() == null ? Typeface.NORMAL : tv.getTypeface().getStyle());
			} else if (child instanceof ViewGroup) {
				changeFonts((ViewGroup) child, activity);
			}
		}
	}

	/**
	 * An alert with one OK button, which runs onOk.
	 */
	public static void showAlert(Activity activity, String title, String message, final Runnable onOk) {
		// The one option has index 0, so any answer runs onOk; a null onOk just closes the alert.
		new WittiAlert(activity, title, message, new String[] { activity.getString(R.string.ok) }, true,
				new WittiAlert.Callback() {
					@Override
					public void onOption(int option) {
						if (onOk != null) {
							onOk.run();
						}
					}
				}).show();
	}

	/**
	 * The frame that holds the activity's content; dialogs are laid over it.
	 */
	public static ViewGroup getRootView(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}
}
