package uk.co.welbenor.java;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * The engine's scanner screen results (request code 1002): the scanned text comes back in the
 * SCAN_RESULT extra when the scan succeeded.
 */
public class PISDSCAN
{
	private Activity activity;

	public PISDSCAN(Activity p_activity)
	{
		activity = p_activity;
	}

	public void onActivityResult(int resultCode, Intent data)
	{
		if (activity == null) return;
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			Log.i("PISDLtd", "PISDSCAN: scanned (" + data.getStringExtra("SCAN_RESULT") + ")");
		}
		else
		{
			Log.i("PISDLtd", "PISDSCAN: scan cancelled (" + resultCode + ")");
		}
	}

	public void Destroy()
	{
		activity = null;
	}
}
