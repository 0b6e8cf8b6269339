package uk.co.welbenor.java;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Pauses the engine when the app goes to the background. When the engine asks for a background
 * save, PISDVIEW.DoPause starts this service, which runs the pause on its own thread and then
 * stops; otherwise DoPause calls PISDPause directly.
 */
public class PISDSuspendingService extends Service
{
	/**
	 * immediate is 1 when the activity pauses the engine itself and 0 when this service does.
	 */
	public static native void PISDPause(int immediate);

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		Log.i("PISDLtd", "PISDSuspendingService: pausing engine...");
		new Thread(new Runnable()
			{
				public void run()
				{
					PISDPause(0);
					Log.i("PISDLtd", "PISDSuspendingService: ...engine paused");
					stopSelf(startId);
				}
			}, "PISD Suspend Thread").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
