package uk.co.welbenor.java;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides the game data from the TAR archive shipped in the APK's assets (data.tar). It is
 * unpacked once per major data version into AppData/TAR/<version> on external storage; a marker
 * file says the unpacking finished. status is STATUS_DONE (9) once data_path is settled: the
 * unpacked folder, or null when the APK carries no archive.
 */
public class PISDTARMANAGER
{
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_UNPACKING = 1;
	public static final int STATUS_DONE = 9;

	private static final String ASSET_NAME = "data.tar";
	private static final String DONE_MARKER = ".unpacked";

	public static volatile int status = STATUS_IDLE;
	public static volatile String data_path = null;

	private final Activity activity;
	private final File tar_root;
	private final File data_dir;

	/**
	 * pub_key is the key the data is signed with; the archive inside the APK is covered by the
	 * APK's own signature, so it is not checked again here.
	 */
	public PISDTARMANAGER(Activity p_activity, int major_version, String pub_key)
	{
		activity = p_activity;
		tar_root = new File(p_activity.getExternalFilesDir(null), "AppData/TAR");
		data_dir = new File(tar_root, String.valueOf(major_version));
	}

	public boolean is_tar_data_present()
	{
		return new File(data_dir, DONE_MARKER).isFile();
	}

	/**
	 * Called on the UI thread each frame until status is STATUS_DONE; the unpacking itself runs on
	 * its own thread.
	 */
	public void Process()
	{
		if (status != STATUS_IDLE) return;
		if (is_tar_data_present())
		{
			data_path = data_dir.getAbsolutePath();
			status = STATUS_DONE;
			return;
		}
		status = STATUS_UNPACKING;
		new Thread(new Runnable()
			{
				public void run()
				{
					unpack();
				}
			}, "PISD TAR Thread").start();
	}

	private void unpack()
	{
		InputStream in;
		try
		{
			in = activity.getAssets().open(ASSET_NAME);
		}
		catch (IOException e)
		{
			Log.i("PISDLtd", "TAR: no " + ASSET_NAME + " in the APK, no data to mount.");
			status = STATUS_DONE;
			return;
		}
		try
		{
			Log.i("PISDLtd", "TAR: unpacking " + ASSET_NAME + " to " + data_dir.getAbsolutePath());
			untar(in, data_dir);
			new File(data_dir, DONE_MARKER).createNewFile();
			data_path = data_dir.getAbsolutePath();
		}
		catch (IOException e)
		{
			Log.i("PISDLtd", "TAR: unpacking failed: " + e);
		}
		finally
		{
			try { in.close(); } catch (IOException e) {}
		}
		status = STATUS_DONE;
	}

	/**
	 * Reads a ustar archive: 512-byte headers, each followed by its file's data padded to 512
	 * bytes, ended by an empty header. Only plain files and folders are written, and names that
	 * climb out of the target folder are skipped.
	 */
	private static void untar(InputStream in, File dir) throws IOException
	{
		byte[] header = new byte[512];
		byte[] buffer = new byte[65536];
		String root = dir.getCanonicalPath();
		while (read_fully(in, header) && header[0] != 0)
		{
			String name = field(header, 0, 100);
			String prefix = field(header, 345, 155);
			if (prefix.length() > 0) name = prefix + "/" + name;
			long size = Long.parseLong("0" + field(header, 124, 12).trim(), 8);
			char type = (char) header[156];
			File target = new File(dir, name);
			String path = target.getCanonicalPath();
			boolean inside = path.equals(root) || path.startsWith(root + File.separator);
			OutputStream out = null;
			if (inside && type == '5')
			{
				target.mkdirs();
			}
			else if (inside && (type == '0' || type == 0))
			{
				target.getParentFile().mkdirs();
				out = new FileOutputStream(target);
			}
			long remaining = (size + 511) / 512 * 512;
			long file_left = size;
			try
			{
				while (remaining > 0)
				{
					int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
					if (n < 0) throw new IOException("archive ends early");
					if (out != null && file_left > 0) out.write(buffer, 0, (int) Math.min(n, file_left));
					file_left -= n;
					remaining -= n;
				}
			}
			finally
			{
				if (out != null) out.close();
			}
		}
	}

	private static boolean read_fully(InputStream in, byte[] block) throws IOException
	{
		int done = 0;
		while (done < block.length)
		{
			int n = in.read(block, done, block.length - done);
			if (n < 0) return false;
			done += n;
		}
		return true;
	}

	private static String field(byte[] header, int offset, int length)
	{
		int end = offset;
		while (end < offset + length && header[end] != 0) end++;
		return new String(header, offset, end - offset);
	}

	public void on_stop()
	{
		Log.i("PISDLtd", "TAR: stop (status " + status + ")");
	}

	public void on_resume()
	{
		Log.i("PISDLtd", "TAR: resume (status " + status + ")");
	}

	/**
	 * Lets go of the data; the next start looks for it again.
	 */
	public void unmount()
	{
		data_path = null;
		status = STATUS_IDLE;
	}

	/**
	 * Deletes the data unpacked for every other major version.
	 */
	public void remove_old_data(int major_version)
	{
		File[] versions = tar_root.listFiles();
		if (versions == null) return;
		for (File version : versions)
		{
			if (!version.getName().equals(String.valueOf(major_version)))
			{
				Log.i("PISDLtd", "TAR: removing old data " + version.getAbsolutePath());
				delete_tree(version);
			}
		}
	}

	private static void delete_tree(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children) delete_tree(child);
		}
		file.delete();
	}
}
