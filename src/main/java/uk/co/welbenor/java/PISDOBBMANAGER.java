package uk.co.welbenor.java;

import android.app.Activity;
import android.util.Log;

import java.io.File;

/**
 * Finds the game's expansion files (main.<version>.<package>.obb and patch.<version>.<package>.obb)
 * in the app's OBB folder. status is STATUS_DONE (4) once the folder was looked at; a path stays
 * null when its file is not there.
 */
public class PISDOBBMANAGER
{
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_DONE = 4;

	public static volatile int status = STATUS_IDLE;
	public static volatile String main_obb_path = null;
	public static volatile String patch_obb_path = null;

	private final Activity activity;
	private final int version;

	/**
	 * pub_key is the store's licensing key, given only for installs from Google Play. It would be
	 * needed to download missing files; here only files already on the device are used.
	 */
	public PISDOBBMANAGER(Activity p_activity, int major_version, String pub_key)
	{
		activity = p_activity;
		version = major_version;
	}

	public void Process()
	{
		if (status == STATUS_DONE) return;
		File obb_dir = activity.getObbDir();
		String package_name = activity.getPackageName();
		main_obb_path = existing(new File(obb_dir, "main." + version + "." + package_name + ".obb"));
		patch_obb_path = existing(new File(obb_dir, "patch." + version + "." + package_name + ".obb"));
		Log.i("PISDLtd", "OBB: main " + main_obb_path + ", patch " + patch_obb_path);
		status = STATUS_DONE;
	}

	private static String existing(File file)
	{
		return file.isFile() ? file.getAbsolutePath() : null;
	}

	public void on_stop()
	{
		Log.i("PISDLtd", "OBB: stop (status " + status + ")");
	}

	public void on_resume()
	{
		Log.i("PISDLtd", "OBB: resume (status " + status + ")");
	}

	public void unmount()
	{
		main_obb_path = null;
		patch_obb_path = null;
		status = STATUS_IDLE;
	}
}
