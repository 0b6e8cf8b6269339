/*
 * Counts launches in private shared preferences and shows a three-button dialog when the count
 * reaches PROMPT_AFTER_LAUNCHES, then starts counting again. Once the player picks "Rate now" or
 * "No thanks", a done flag stops both the counting and the prompts.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the player to rate the game in the store it came from, once every PROMPT_AFTER_LAUNCHES
 * launches until the player rates it or declines for good. Installs from elsewhere are not asked.
 */
public class RATING
{
	private static final String PREFS = "PISDRating";
	private static final String KEY_LAUNCHES = "launches";
	private static final String KEY_DONE = "done";
	public static final int PROMPT_AFTER_LAUNCHES = 10;

	public static void check_for_prompt(final Activity activity, boolean from_google_play, boolean from_amazon)
	{
		if (!from_google_play && !from_amazon) return;
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		// Once done, the counter is not updated any more.
		if (prefs.getBoolean(KEY_DONE, false)) return;
		// For example, a stored 8 becomes 9, which is below 10, so 9 is saved. A stored 9 becomes
		// 10, which resets the count and shows the dialog.
		int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
		if (launches < PROMPT_AFTER_LAUNCHES)
		{
			prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
			return;
		}
		// The count is reset before the dialog is shown, so "Later", whose null listener only
		// dismisses, brings another prompt ten launches on.
		prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
		// When both flags are true, the from_google_play address is used.
		final String store_url = (from_google_play ? "market://details?id=" : "amzn://apps/android?p=") + activity.getPackageName();
		Log.i("PISDLtd", "RATING: asking for a rating");
		new AlertDialog.Builder(activity)
			.setTitle("Enjoying the game?")
			.setMessage("Please take a moment to rate it.")
			.setPositiveButton("Rate now", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The done flag is saved before the store is opened, so the player is not
						// asked again even if no app can open the address.
						prefs.edit().putBoolean(KEY_DONE, true).apply();
						try
						{
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store_url)));
						}
						catch (Exception e)
						{
							Log.i("PISDLtd", "RATING: no store app to open " + store_url);
						}
					}
				})
			.setNeutralButton("Later", null)
			.setNegativeButton("No thanks", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						prefs.edit().putBoolean(KEY_DONE, true).apply();
					}
				})
			.show();
	}
}
