package uk.co.welbenor.java;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * The engine's in-app purchase screen results (request code 1001). A result that comes back
 * without data is dropped unless AllowNullCallback was called.
 */
public class PISDIAP
{
	private Activity activity;
	private boolean allow_null_callback = false;

	public PISDIAP(Activity p_activity)
	{
		activity = p_activity;
	}

	public void onActivityResult(int resultCode, Intent data)
	{
		if (activity == null) return;
		if (data == null && allow_null_callback == false)
		{
			Log.i("PISDLtd", "PISDIAP: result " + resultCode + " without data ignored");
			return;
		}
		Log.i("PISDLtd", "PISDIAP: purchase result " + resultCode + ((data != null) ? (" " + data.getExtras()) : ""));
	}

	public void AllowNullCallback()
	{
		allow_null_callback = true;
	}

	public void Destroy()
	{
		activity = null;
	}
}
