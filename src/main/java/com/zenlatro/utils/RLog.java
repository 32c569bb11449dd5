/*
 * Logs tagged messages to logcat and, while a persisted switch is on, also appends them to a
 * per-profile file on external storage that emailLog can attach to a send intent. The static block
 * loads the switch from shared preferences before opening the file. switchLog saves each change
 * and then reopens or closes the stream through initLogOutput, which also toggles the ACRA error
 * reporter. initLogOutput and writeLog are both synchronized on the class, so file writes and
 * stream swaps cannot interleave.
 */
package com.zenlatro.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.zenlatro.witti.WittiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.acra.ACRA;

public class RLog {
	public static final boolean isDebug = true;
	private static OutputStream logOutput;
	private static SimpleDateFormat dateFormat;
	/**
	 * Set from the preference value "1"; initLogOutput may clear it when the file cannot be
	 * opened.
	 */
	private static boolean canWriteLog = true;

	static {
		canWriteLog = "1".equals(Utils.getSPValue(WittiApplication.getApplication(),
				"LOG", "canWriteLog"));
		initLogOutput();
	}

	public static boolean canWriteLog() {
		return canWriteLog;
	}

	public static void switchLog(boolean enableLog) {
		// Acts only on a change, saving "1" or "0" before reopening or closing the file.
		if (canWriteLog != enableLog) {
			canWriteLog = enableLog;
			Utils.saveSPValue(WittiApplication.getApplication(), "LOG",
					"canWriteLog", enableLog ? "1" : "0");
			initLogOutput();
		}
	}

	private synchronized static void initLogOutput() {
		// Error reporting follows the switch as it stands before the file is opened, so reporting
		// stays enabled if opening then fails.
		ACRA.getErrorReporter().setEnabled(canWriteLog);
		
		if (canWriteLog) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			try {
				File logFile = getLogFile();

				// Append mode keeps earlier entries across process restarts.
				logOutput = new FileOutputStream(logFile, true);
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing can be written, so logging reports itself off.
				canWriteLog = false;
			}
		} else {
			try {
				if (logOutput != null) {
					logOutput.close();
					logOutput = null;
				}

				// Disabling deletes the file, so turning logging off discards the entries
				// collected so far.
				File logFile = getLogFile();
				if (logFile.exists()) {
					logFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static File getLogFile() {
		// Both the directory and the file are named after the current profile; mkdir creates only
		// the last directory level.
		File dir = new File(Environment.getExternalStorageDirectory(),
				WittiApplication.getApplication().getProfile().getName());
		if (!dir.exists()) {
			dir.mkdir();
		}
		return new File(dir, WittiApplication.getApplication().getProfile()
				.getName() + ".log");
	}

	private synchronized static void writeLog(String tag, String msg) {
		if (canWriteLog && logOutput != null) {
			try {
				// Each line reads timestamp--tag > msg and is flushed at once, so the file is
				// current when emailed.
				String log = dateFormat.format(new Date()) + "--" + tag
						+ " > " + msg + "\n";
				logOutput.write(log.getBytes());
				logOutput.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void d(String tag, String msg) {
		// A null tag or message skips both logcat and the file.
		if (tag == null || msg == null) {
			return;
		}

		if (isDebug) {
			Log.d(tag, msg);
		}
		writeLog(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (tag == null || msg == null) {
			return;
		}

		if (isDebug) {
			Log.e(tag, msg);
		}
		writeLog(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (tag == null || msg == null) {
			return;
		}

		if (isDebug) {
			Log.i(tag, msg);
		}
		writeLog(tag, msg);
	}

	public static void emailLog(Activity activity, String to, String subject) {
		// Checked first because disabling deletes the log file, which leaves nothing to attach.
		if (!canWriteLog()) {
			Toast.makeText(activity, "Please turn on log first",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { to });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(getLogFile()));
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		emailIntent.setType("message/rfc822");
		activity.startActivity(emailIntent);
	}
}
