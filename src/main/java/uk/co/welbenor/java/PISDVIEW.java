/*
 * Runs a native engine inside a GLSurfaceView: the GL thread calls PISDMonitor once per frame, and
 * that method steps a state machine from loading the native library, through a splash frame, data
 * mounting, a rating prompt and native initialisation, to running. While running, one native
 * main-loop pass happens per frame on the render thread, or on a separate thread or Timer task, in
 * which case the render and app threads pass one EGL context back and forth through
 * release_thread_focus and wait_for_thread_focus. Touch, key and soft-keyboard input goes to
 * native calls, and a sleeping loop thread is interrupted so the input is handled quickly. Almost
 * all state is static and shared across threads, so the constructor must run first to set
 * my_activity, me and the startup state.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class PISDVIEW extends GLSurfaceView
{
	// settings...
	public static boolean USE_TIMER_THREAD			= false;
	/**
	 * When true, PISDMonitor runs the native main loop itself on the render thread. When false,
	 * USE_TIMER_THREAD chooses between a Timer task and a dedicated thread, and the EGL context
	 * has to move between threads.
	 */
	public static boolean RENDER_AND_MAIN_LOOP_IN_SAME_THREAD = false;
	/**
	 * These two flags decide which data manager the constructor builds and PISDMonitor consults
	 * while mounting. A manager field stays null when its flag is false, so each use checks the
	 * flag first.
	 */
	public static boolean use_obb_manager			= false;
	public static boolean use_tar_manager			= true;

	// constants...
	private static final int THREAD_none = 0;
	/**
	 * THREAD_none marks the shared EGL context as free. These two ids name the threads that can
	 * own it; get_next_thread alternates between them.
	 */
	private static final int THREAD_render = 1;
	private static final int THREAD_app = 2;

	// members...
	public static int MIN_IDLE_MS = 1;
	/**
	 * The guard is static, so LoadNDK loads the library only once per process, even though both
	 * the constructor and the load_lib state call it.
	 */
	protected static int LoadNDK_first_pass = 1;

	/**
	 * The display, surface and context are captured on the GL thread by the context factory and
	 * renderer. The focus handoff reads them on another thread to make the same context current
	 * there, which is why they are volatile.
	 */
	private static volatile EGLDisplay my_gldisplay = null;
	private static volatile EGLSurface my_glsurface = null;
	private static volatile EGLContext my_glcontext = null;
	private static PISDRenderer my_renderer;
	/**
	 * Created in the constructor and set by onSizeChanged to (0, 0, w-1, h-1). Its width() and
	 * height() are therefore one less than the view size: a 1080x1920 view gives 1079 and 1919.
	 */
	private static Rect dst_bounds;

	public static Activity my_activity;
	/**
	 * Becomes true when the library fails to load, the pixel format is not supported, or
	 * call_finish_req runs. The next PISDMonitor pass then finishes the activity and exits, and
	 * the loop thread's while condition ends.
	 */
	public static boolean ndk_finished = false;
	private static String app_data_path = null;
	private static String ext_sd_path = null;

	/**
	 * The thread that last entered the idle sleep. Key and touch handlers interrupt it so that
	 * input cuts the sleep short.
	 */
	public static Thread renderer_thread = null;
	/**
	 * sound_func is built once in the constructor. Each new sound_thread runs it, and it replaces
	 * sound_device with a fresh AudioTrack.
	 */
	private static Runnable sound_func;
	private static AudioTrack sound_device;
	private static InputMethodManager input_method_manager;

	/**
	 * Time of the last loop pass, used for throttling. With gles_max_idle_ms 16, last pass at 1000
	 * and now 1005, and nothing done, the loop sleeps 16-5 = 11 ms.
	 */
	public static long gles_last_blit_ms = 0;
	/**
	 * Set by state_passback. Any nonzero value skips the idle sleep for that pass.
	 */
	public static int gles_something_done = 0;
	/**
	 * Kept at MIN_IDLE_MS or more by state_passback. It is the sleep ceiling for the loop thread
	 * and the period of the timer.
	 */
	public static int gles_max_idle_ms = 1;
	/**
	 * These four values are filled in by onSurfaceCreated and passed to native code by
	 * set_display_info.
	 */
	public static int gles_dpi;
	public static int gles_pixel_depth;
	public static int gles_alpha_depth;
	public static int gles_alignment;
	/**
	 * -1 lets the config chooser accept any sample count. Once the library loads, LoadNDK sets
	 * this from PISDLibLoaded, and the chooser then requires an exact EGL_SAMPLES match.
	 */
	public static int gles_requested_msaa = -1;

	/**
	 * Only built when the matching use_*_manager flag is true.
	 */
	private static PISDTARMANAGER tar_manager; 
	private static PISDOBBMANAGER obb_manager; 
	public static boolean from_google_play = false;
	public static boolean from_amazon = false;
	/**
	 * Records whether FLAG_KEEP_SCREEN_ON is set, so state_passback posts a window change only
	 * when the request flips.
	 */
	public static boolean keep_display_awake = false;
	
	/**
	 * Non-null while soft-keyboard text entry is open. It is created on the UI thread in
	 * show_keyboard and cleared there in hide_keyboard. KeyUp and PISDMonitor test it to decide
	 * how to handle text.
	 */
	public static PISDEditText editbox;
	/**
	 * Chooses between a forced show with an explicit hide, and an implicit show with a toggle
	 * hide, for the soft keyboard.
	 */
	public static boolean force_keyboard_open = true;

	// state machine...
	private static final int STATE_idle = 0;
	/**
	 * The states are numbered in startup order because goto_next_state only ever adds one.
	 * STATE_NAMES is indexed by these values, so both must stay in the same order.
	 */
	private static final int STATE_load_lib = 1;
	private static final int STATE_wait_for_spash = 2;
	private static final int STATE_mounting_data = 3;
	private static final int STATE_rating_prompt = 4;
	private static final int STATE_initialise_lib = 5;
	private static final int STATE_running = 6;
	private static final String[] STATE_NAMES = {"Idle", "Loading Lib", "Wait for Splash", "Mounting Data", "Rating Prompt", "Initialise Lib", "Running"};
	/**
	 * state_ltv holds the previous state. The mounting step uses it to log its start message only
	 * on the first pass.
	 */
	private static int state = STATE_idle;
	private static int state_ltv = STATE_idle;

	// state vars...
	private static boolean startup_completed = false;
	/**
	 * True while PISDMonitor is running. In same-thread mode, DoPause spins on it so a pass ends
	 * before pausing.
	 */
	private static volatile boolean main_loop_running = false;
	/**
	 * While set, PISDMonitor returns at once. DoPause and DoResume use it to keep frames out
	 * during the transition.
	 */
	private static boolean skip_main_loop = false;
	/**
	 * Set before the dialog is posted and cleared by its Close button. While it is set,
	 * PISDMonitor does nothing and input is ignored.
	 */
	private static boolean alert_dialog_showing = false;

	/**
	 * Built in the constructor. They receive routed activity results and are released by Destroy.
	 */
	private static PISDIAP pisd_iap = null;
	private static PISDSCAN pisd_scan = null;
	/**
	 * The most recently constructed view. Static methods use it to reach the instance native
	 * methods and the window token.
	 */
	private static PISDVIEW me = null;
	/**
	 * The thread clears this itself when it exits, so a later running pass after resume can start
	 * a new one.
	 */
	private static PISD_MONITOR_TASK_THREAD main_loop_thread = null;
	private static Thread sound_thread = null;

	/**
	 * Added to touch Y values and passed to every main-loop pass. It resets to 0 when the keyboard
	 * hides or the visible frame is back to full height.
	 */
	private static int keyboard_offset = 0;
	/**
	 * Set to 1 by disable_hardware_keyboard, which turns hide_keyboard into a no-op.
	 */
	private static int keyboard_failed = 0;
	/**
	 * Written on the UI thread and read by the calling thread only after a semaphore hands over.
	 * It carries the edit box text between the two threads.
	 */
	private static String keyboard_threading_buffer = "";
	private static ViewTreeObserver.OnGlobalLayoutListener keyboard_layout_listener = null;

	/**
	 * The render thread owns the context at first, so the app thread must wait until the render
	 * thread releases it. focus_mutex starts with no permits, so the only permit is the one a
	 * release creates.
	 */
	private static volatile int thread_with_focus = THREAD_render;
	private static volatile int thread_next_focus = THREAD_app;
	private static volatile Semaphore focus_mutex = new Semaphore(0);
	/**
	 * Set by DoPause and cleared by DoResume. The loop thread and the timer check it after each
	 * pass and stop.
	 */
	private static volatile boolean stop_sub_threads = false;
	private static Timer main_loop_timer = null;
	/**
	 * The period the current Timer was scheduled with. It is compared against gles_max_idle_ms to
	 * decide when to reschedule.
	 */
	private static int main_loop_timer_ms = MIN_IDLE_MS;

	// native calls...
	private native void PISDDrawDownloadSplash();
	private native void PISDInitialise(String app_data_path, String ext_sd_path, String data_path, String patch_path, String manufacturer, String model, String device_name, String locale_code);
	private native void PISDJoystick(int index, int dx, int dy);
	private native void PISDKeyEvent(int key_code, int char_code, int pressed);
	private native void PISDKeyboardBuffer(String buffer);
	private native void PISDKeyboardHeight(int keyboard_height, int display_height);
	private native int PISDLibLoaded(Activity activity);
	private native void PISDRedrawBackBuffer();
	private native void PISDRenderGLFrame();
	private native void PISDResume(int same_thread);
	private native void PISDRunMainLoop(int offset);
	private native void PISDRunSoundThread(int buffer_size);
	private native void PISDSetDisplayInfo(int width, int height, int pixel_depth, int dpi, int alignment, int orientation_type);
	private native void PISDTouchDown(int x, int y);
	private native void PISDTouchMove(int x, int y);
	private native void PISDTouchUp(int x, int y);
	private native int PISDUseBackgorundSave();

	/**
	 * A TimerTask version of the app-side loop: each tick takes the EGL context for the app thread
	 * and runs one native main-loop pass. It replaces its own Timer when gles_max_idle_ms changes.
	 * Outside the running state it only hands the context back, and when stop_sub_threads is set
	 * it releases focus and cancels its Timer.
	 */
	public class PISD_MONITOR_TASK_TIMER extends TimerTask
	{
		public void run()
		{
			show_function_call_trace("PISD_MONITOR_TASK_TIMER::run() - in");
			if (state == STATE_running)
			{
				wait_for_thread_focus(THREAD_app);
				show_threading_trace("Thread 2: PISD_MONITOR_TASK_TIMER: running main loop...");
				PISDRunMainLoop(keyboard_offset);
				// Read once after the pass, so the comparison and the new schedule use the same
				// value.
				final int new_timer_ms = gles_max_idle_ms;
				show_threading_trace("Thread 2: PISD_MONITOR_TASK_TIMER: ...main loop finished");
				// A fixed-rate Timer cannot change its period, so a new idle time cancels this
				// Timer and starts another, first run immediately. For example, a change from 1 to
				// 16 ms replaces the 1 ms schedule with a 16 ms one.
				if (main_loop_timer_ms != new_timer_ms)
				{
					main_loop_timer_ms = new_timer_ms;
					main_loop_timer.cancel();
					main_loop_timer = new Timer();
					main_loop_timer.scheduleAtFixedRate(new PISD_MONITOR_TASK_TIMER(), 0, main_loop_timer_ms);
					Log.i("PISDLtd", "Display Timer Changed: " + main_loop_timer_ms + "ms");
				}
			}
			else
			{
				// release_thread_focus only acts if this thread holds the context. Before running,
				// this returns the context to the render thread so it is not left waiting.
				release_thread_focus(THREAD_app);
			}
			if (stop_sub_threads == true)
			{
				release_thread_focus(THREAD_app);
				Log.i("PISDLtd", "Stopping timer thread...");
				main_loop_timer.cancel();
				main_loop_timer=null;
			}
			show_function_call_trace("PISD_MONITOR_TASK_TIMER::run() - out");
		}
	}
	/**
	 * The app-side loop as a dedicated thread. While the native side has not finished, each pass
	 * takes the EGL context, runs one native main-loop pass, and sleeps out the rest of
	 * gles_max_idle_ms if nothing changed. It stops when stop_sub_threads is set, releases the
	 * context, and clears main_loop_thread on the way out.
	 */
	public class PISD_MONITOR_TASK_THREAD extends Thread
	{
		public void run()
		{
			show_function_call_trace("PISD_MONITOR_TASK_THREAD::run() - in");
			while (ndk_finished == false)
			{
				if (state == STATE_running)
				{
					wait_for_thread_focus(THREAD_app);
					show_threading_trace("Thread 2: PISD_MONITOR_TASK_THREAD: running main loop...");
					PISDRunMainLoop(keyboard_offset);
					show_threading_trace("Thread 2: PISD_MONITOR_TASK_THREAD: ...main loop finished");
					final long current_ms = System.currentTimeMillis();
					// The sleep is skipped when the last pass reported work, or when a full idle
					// period has already passed since the previous pass.
					if (gles_something_done == 0 && (current_ms - gles_last_blit_ms) < gles_max_idle_ms)
					{
						// we didn't get an update from Java/C so limit model time between frames to limit CPU...
						renderer_thread = Thread.currentThread();
						try
						{
							Thread.sleep(gles_max_idle_ms - (current_ms - gles_last_blit_ms));
						}
						catch (InterruptedException e)
						{
							// we got interrupted by an incoming Java event, so do a quick update if we need to...
						}
					}
					// Stamped whether or not the thread slept, so the next pass measures from this
					// pass.
					gles_last_blit_ms = current_ms;
				}
				else
				{
					release_thread_focus(THREAD_app);
				}
				if (stop_sub_threads == true) break;
			}
			// Releasing on exit stops the render thread from waiting for a context this thread
			// would never hand back.
			release_thread_focus(THREAD_app);
			Log.i("PISDLtd","App thread stopped...");
			show_function_call_trace("PISD_MONITOR_TASK_THREAD::run() - out");
			main_loop_thread = null;
		}
	}
	/**
	 * The body is empty, so trace calls have no effect beyond building their text.
	 */
	private static void show_function_call_trace(String text)
	{
	}

	/**
	 * Also empty. Threading trace calls only build their strings.
	 */
	private static void show_threading_trace(String text)
	{
	}
	/**
	 * Empty, so the wait loops in wait_for_thread_focus poll without pausing.
	 */
	private static void sleep_current_thread()
	{
	}
	/**
	 * Loads the native library by name first, then from a natives folder under the app data
	 * directory. If both fail, it shows a dialog and sets ndk_finished so PISDMonitor closes the
	 * app. After a successful load it asks the native side for its MSAA sample count.
	 */
	protected void LoadNDK()
	{
		// Clearing the flag before trying means a failed load is not retried.
		if (LoadNDK_first_pass != 1) return;
		LoadNDK_first_pass = 0;
		try
		{
			System.loadLibrary("pisdlib");
			Log.i("PISDLtd", "NDK lib mounted");
		}
		catch(UnsatisfiedLinkError e)
		{
			try
			{
				// The fallback path is built from the package's data directory, with
				// natives/libpisdlib.so appended.
				String libdir = my_activity.getPackageManager().getApplicationInfo(my_activity.getPackageName(), 0).dataDir;
				File alt = new File(libdir+"/natives/libpisdlib.so");
				Log.i("PISDLtd","\t- NDK lib failed to mount, trying alternative path "+alt.getAbsolutePath());
				try
				{
					System.load(alt.getAbsolutePath());
					Log.i("PISDLtd", "NDK lib mounted from alt path");
				}
				catch(UnsatisfiedLinkError e1)
				{
					show_dialog("App Corrupt!","An essensial part of this application is missing, please try re-installing.");
					Log.i("PISDLtd","***!! NDK lib alt path failed with Link Error !!***");
					ndk_finished = true;
				}
			}
			catch (PackageManager.NameNotFoundException not_found)
			{
				show_dialog("App Corrupt!","An essensial part of this application is not found, please try re-installing.");
				Log.i("PISDLtd","***!! NDK lib alt path failed with Not Found Error !!***");
				ndk_finished = true;
			}
		}
		if (ndk_finished == true) return;
		// The returned count replaces -1, so configs chosen after this point must have exactly
		// that many samples.
		gles_requested_msaa = PISDLibLoaded(my_activity);
		Log.i("PISDLtd","  - MSAA: "+gles_requested_msaa);
		return;
	}
	/**
	 * Moves to the next state number and keeps the old one in state_ltv. There is no bounds check,
	 * so callers only call this from a state that has a successor.
	 */
	private static void goto_next_state()
	{
		state_ltv = state;
		state++;
		Log.i("PISDLtd", "\n===> STATE CHANGED: "+STATE_NAMES[state]+" (was "+STATE_NAMES[state_ltv]+")\n");
	}
	/**
	 * Hides the soft keyboard, then waits on a semaphore while the UI thread copies the edit box
	 * text and removes the box. It passes the final text to native code and reports a keyboard
	 * height of 0.
	 */
	private static void hide_keyboard()
	{
		// Returns early when keyboard handling was turned off, or no edit box is open.
		if (keyboard_failed == 1) return;
		if (PISDVIEW.editbox == null) return;
		keyboard_offset = 0;
		if (force_keyboard_open)
		{
			input_method_manager.hideSoftInputFromWindow(me.getWindowToken(),0);
		}
		else
		{
			input_method_manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		
		// No permits at first, so acquire blocks until the UI runnable has copied the text and
		// cleared editbox.
		final Semaphore runOnUiThread_mutex = new Semaphore(0);
		
		my_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Strips one trailing newline or carriage return, so "abc\n" becomes "abc".
					keyboard_threading_buffer = editbox.getText().toString().replaceAll("[\n\r]$", "");
					editbox.setVisibility(View.GONE);
					editbox = null;
					runOnUiThread_mutex.release();
				}
			}
		);
		try
		{
			runOnUiThread_mutex.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		Log.i("PISDLtd", "PISDVIEW::hide_keyboard() - Got input: ("+keyboard_threading_buffer+")");
		me.PISDKeyboardBuffer(keyboard_threading_buffer);
		// A height of 0 with a display height of 0 tells native code the keyboard is gone.
		me.PISDKeyboardHeight(0, 0);

	}
	/**
	 * Opens text entry only if no edit box exists. On the UI thread it adds an edit box preset to
	 * buffer, focuses it and shows the keyboard. It then installs one layout listener that reports
	 * the keyboard height to native code on every layout. It always returns 1.
	 */
	private static int show_keyboard(final String buffer, int offset, int input_type, int imeOptions, int maxLength)
	{
		Log.i("PISDLtd", "show_keyboard() - creating edit text");
		if (editbox == null)
		{
			my_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						editbox = new PISDEditText(my_activity);
						editbox.setText(buffer);
						my_activity.addContentView(editbox,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
						editbox.requestFocus();
				        if (force_keyboard_open)
				        {
				        	input_method_manager.showSoftInput(editbox, InputMethodManager.SHOW_FORCED);
				        }
				        else
				        {
				        	input_method_manager.showSoftInput(editbox, InputMethodManager.SHOW_IMPLICIT);
				        }

						final Window mRootWindow = my_activity.getWindow();
						final View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);
						// Removing the previous listener keeps a single listener reporting
						// heights.
						if (keyboard_layout_listener != null) mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboard_layout_listener);
						keyboard_layout_listener = new ViewTreeObserver.OnGlobalLayoutListener() 
							{
								@Override
								public void onGlobalLayout() 
								{
									Rect windowFrame = new Rect();
									mRootWindow.getDecorView().getWindowVisibleDisplayFrame(windowFrame);
									// The keyboard height is the view height minus the visible
									// frame. With dst_bounds height 1919 and a visible frame of
									// 1100, native code gets 819 and 1919. Negative results are
									// clamped to 0.
									int keyboardVisibleFrameHeight = windowFrame.bottom - windowFrame.top;
									int keyboardOffset = PISDVIEW.dst_bounds.height() - keyboardVisibleFrameHeight;
									if (keyboardOffset < 0) keyboardOffset = 0;
									me.PISDKeyboardHeight(keyboardOffset, PISDVIEW.dst_bounds.height());
								}
							};
						mRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboard_layout_listener);
					}
				}
			);
		}
		return 1;
	}
	/**
	 * The flag is set before posting, so PISDMonitor and input stop at once rather than when the
	 * dialog actually appears. Only the Close button clears the flag again.
	 */
	public static void show_dialog(final String title, final String msg)
	{
		show_function_call_trace("PISDVIEW::show_dialog() - in");
		alert_dialog_showing = true;
		my_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder builder;
					// Above API 10 the builder is given the holo light theme; otherwise the
					// default theme is used.
					if (Build.VERSION.SDK_INT > 10)
					{
						builder = new AlertDialog.Builder(my_activity, AlertDialog.THEME_HOLO_LIGHT);
					}
					else
					{
						builder = new AlertDialog.Builder(my_activity);
					}
					AlertDialog dialog = builder.create();
					dialog.setTitle(title);
					dialog.setMessage(msg);
					dialog.setButton("Close", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog_interface, int which)
							{
								dialog_interface.dismiss();
								alert_dialog_showing = false;
							}
						}
					);
					dialog.show();
				}
			}
		);
		show_function_call_trace("PISDVIEW::show_dialog() - out");
	}
	/**
	 * Takes the redraw flag and idle time from the caller and clamps the idle time up to
	 * MIN_IDLE_MS, so 0 becomes 1. The keep-screen-on flag changes only when constant_blit differs
	 * from keep_display_awake, and each change is posted to the UI thread.
	 */
	private static void state_passback(int should_redraw, int max_idle_ms, int constant_blit)
	{
		gles_something_done = should_redraw;
		gles_max_idle_ms = (max_idle_ms);
		if (gles_max_idle_ms < MIN_IDLE_MS) gles_max_idle_ms = MIN_IDLE_MS;
		if (constant_blit != 0 && keep_display_awake == false)
		{
			keep_display_awake = true;
			my_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						my_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				);
		}
		else if (constant_blit == 0 && keep_display_awake == true)
		{
			keep_display_awake = false;
			my_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						my_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				);
		}
		return;
	}
	/**
	 * Starts playback if the track is not playing, then writes the whole buffer. Nothing happens
	 * until sound_func has created sound_device.
	 */
	private static void sound_play_buffer(byte [] buffer)
	{
		if (sound_device != null)
		{
			if (sound_device.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) sound_device.play();
			sound_device.write(buffer, 0, buffer.length);
		}
	}
	/**
	 * Reports alert_dialog_showing as 1 or 0.
	 */
	private static int is_dialog_showing()
	{
		if (alert_dialog_showing == true)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	/**
	 * Only sets the flag. The app finishes on the next PISDMonitor pass.
	 */
	private static void call_finish_req()
	{
		ndk_finished = true;
	}
	/**
	 * Posts the fixed surface size to the UI thread and returns before it is applied.
	 */
	private static void set_canvas_size(final int width, final int height)
	{
		my_activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					me.getHolder().setFixedSize(width, height);
					return;
				}
			}
		);
		return;
	}
	/**
	 * The extension is the text after the last dot; with no dot, lastIndexOf gives -1, so it is
	 * the whole URL. An html or htm extension gets an explicit text/html type, and anything else
	 * is opened with the URI alone.
	 */
	private static void open_url(String url)
	{
		String ext = url.substring(url.lastIndexOf(".")+1,url.length());
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		if (ext.equals("html") || ext.equals("htm"))
		{
			ext = "text/html";
			intent.setDataAndType(Uri.parse(url),ext);
		}
		else
		{
			intent.setData(Uri.parse(url));
		}
		my_activity.startActivity(intent);
	}
	
	/**
	 * Replaces the activity content with a web view, which takes this GL view off screen. Start or
	 * Restart puts it back.
	 */
	private static void show_webview(final String url)
	{
		my_activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					WebView wv = new WebView(my_activity);
					my_activity.setContentView(wv);
				    wv.loadUrl(url);
					return;
				}
			}
		);
		return;
	}
	/**
	 * Works out an orientation code from 1 to 4: start at 1, add 2 when the view is wider than
	 * tall, and add 1 for ROTATION_180 or ROTATION_270. A landscape view at ROTATION_270 gives 4,
	 * and an upright portrait view gives 1. The code is sent with the size and pixel format.
	 */
	private static void set_display_info()
	{
		int rotation_type = my_activity.getWindowManager().getDefaultDisplay().getRotation();
		final boolean swap_width_height = (dst_bounds.width()>dst_bounds.height())?true:false;
		final boolean left_right_swapped = (rotation_type==Surface.ROTATION_180 || rotation_type==Surface.ROTATION_270)?true:false;
		rotation_type = 1;
		if (swap_width_height == true)
		{
			rotation_type += 2;
			if (left_right_swapped == true) rotation_type += 1;
		}
		else
		{
			if (left_right_swapped == true) rotation_type += 1;
		}
		me.PISDSetDisplayInfo(dst_bounds.width(), dst_bounds.height(), gles_pixel_depth, gles_dpi, gles_alignment, rotation_type);
	}
	/**
	 * Called once per GL frame. The state checks are separate ifs in order, so one call can fall
	 * through several states. For example, a mounting pass that finds its data advances to the
	 * rating prompt, then initialisation, then running, and renders the first frame in that same
	 * call.
	 */
	protected void PISDMonitor()
	{
		show_function_call_trace("PISDVIEW::PISDMonitor() - in");
		if (alert_dialog_showing == true) return;
		if (skip_main_loop == true) return;
		// Finishing the activity alone would leave the process running, so the code also exits.
		if (ndk_finished)
		{
			my_activity.finish();
			System.exit(0);
		}
		main_loop_running = true;

		// LoadNDK already ran in the constructor, so its guard makes this call a no-op. The
		// display info is still sent to native code here.
		if (state == STATE_load_lib)
		{
			Log.i("PISDLtd","Loading NDK...");
			LoadNDK();
			Log.i("PISDLtd","Load Lib: setting display");
			set_display_info();
			goto_next_state();
		}

		if (state == STATE_mounting_data)
		{
			if (state_ltv != STATE_mounting_data) Log.i("PISDLtd","Mounting data...");
			// The else branch runs only when both managers are enabled, both statuses are 0 and
			// TAR data is present. Otherwise, an enabled OBB manager whose status is not 4 is
			// processed on the UI thread. Mounting completes if the OBB main path is set, TAR is
			// disabled, or TAR status is 9. Failing that, the TAR manager is processed. With the
			// default flags, TAR is processed each frame until its status reaches 9.
			if (use_obb_manager == false || PISDOBBMANAGER.status != 0 || use_tar_manager == false || PISDTARMANAGER.status != 0 || tar_manager.is_tar_data_present() == false)
			{
				if (use_obb_manager == true && PISDOBBMANAGER.status != 4)
				{
					my_activity.runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								obb_manager.Process();
							}
						}
					);
				}
				else if ((use_obb_manager == true && PISDOBBMANAGER.main_obb_path != null) || use_tar_manager == false || PISDTARMANAGER.status == 9)
				{
					Log.i("PISDLtd","Mounting completed.");
					goto_next_state();
				}
				else
				{
					my_activity.runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								tar_manager.Process();
							}
						}
					);
				}
			}
			else
			{
				Log.i("PISDLtd","TAR: data found.");
				goto_next_state();
			}
		}

		// The prompt check is posted to the UI thread, and the state advances without waiting for
		// it.
		if (state == STATE_rating_prompt)
		{
			Log.i("PISDLtd","Checking rating...");
			my_activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						RATING.check_for_prompt(my_activity, from_google_play,from_amazon);
					}
				}
			);
			goto_next_state();
		}

		if (state == STATE_initialise_lib)
		{
			Log.i("PISDLtd","Initialising libs...");
			Log.i("PISDLtd","\nSYSTEM: "+Build.MANUFACTURER+": "+Build.MODEL+" - "+Build.BRAND+" ("+Build.VERSION.RELEASE+") API-"+Build.VERSION.SDK_INT);
			// Builds a code such as en_GB.UTF-8 from the default locale's language and country.
			String pisd_locale_code=(Locale.getDefault().getLanguage())+"_"+(Locale.getDefault().getCountry())+".UTF-8";
			Log.i("PISDLtd","Locale: "+pisd_locale_code);
			String device = Build.MODEL;
			// Reads the hidden Build.getString for net.hostname through reflection. Any failure
			// leaves the model name in place.
			try 
			{
			    Method get = Build.class.getDeclaredMethod("getString", String.class);
			    get.setAccessible(true);
			    device = get.invoke(null, "net.hostname").toString();
			}
			catch (Exception ignored)
			{
			}
			// An empty or unknown hostname also falls back to the model name.
			if (device.equals("") || device.equals("unknown")) device = Build.MODEL;
			Log.i("PISDLtd","Init Lib: setting display");
			set_display_info();
			// The TAR data path takes priority, and the OBB main path is used when it is null.
			PISDInitialise(
				app_data_path,
				ext_sd_path,
				(PISDTARMANAGER.data_path==null)?(PISDOBBMANAGER.main_obb_path):(PISDTARMANAGER.data_path),
				PISDOBBMANAGER.patch_obb_path,
				Build.MANUFACTURER,
				Build.MODEL,
				device,
				pisd_locale_code
				);
			my_activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						disable_action_bar();
					}
				}
			);
			goto_next_state();
		}

		if (state == STATE_running)
		{
			// One sound thread is started per run. DoPause clears the field, so the next running
			// pass after a resume starts another, and that one replaces the AudioTrack.
			if (sound_thread == null)
			{
				Log.i("PISDLtd","Entering running loop...");
				sound_thread = new Thread(sound_func);
				sound_thread.start();
			}
			// Once the visible frame is full height again, the keyboard has gone, so touch offsets
			// stop being shifted.
			if (keyboard_offset != 0)
			{
				Rect r = new Rect();
				my_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				if (r.height()>=dst_bounds.height()) keyboard_offset=0;
			}
			if (RENDER_AND_MAIN_LOOP_IN_SAME_THREAD == true)
			{
				// Same throttle as the loop thread. Sleep for what is left of gles_max_idle_ms
				// unless work was reported, then run the loop here.
				final long current_ms = System.currentTimeMillis();
				if (gles_something_done == 0 && (current_ms - gles_last_blit_ms) < gles_max_idle_ms)
				{
					// we didn't get an update from Java/C so limit model time between frames to limit CPU...
					renderer_thread = Thread.currentThread();
					try
					{
						Thread.sleep(gles_max_idle_ms - (current_ms - gles_last_blit_ms));
					}
					catch (InterruptedException e)
					{
						// we got interrupted by an incoming Java event, so do a quick update if we need to...
					}
				}
				gles_last_blit_ms = current_ms;
				PISDRunMainLoop(keyboard_offset);
			}
			else
			{
				if (USE_TIMER_THREAD == true)
				{
					if (main_loop_timer == null)
					{
						main_loop_timer_ms = gles_max_idle_ms;
						main_loop_timer = new Timer();
						main_loop_timer.scheduleAtFixedRate(new PISD_MONITOR_TASK_TIMER(), 0, main_loop_timer_ms);
						Log.i("PISDLtd", "Display Timer Started: " + main_loop_timer_ms + "ms");
					}
				}
				else
				{
					if (main_loop_thread == null)
					{
						main_loop_thread = new PISD_MONITOR_TASK_THREAD();
						main_loop_thread.setName("PISD Main Loop Thread");
						main_loop_thread.start();
						Log.i("PISDLtd","Main Loop Thread started...");
					}
				}
				// The render thread hands the context to the app thread and blocks until it is
				// returned. This lets one app-side loop pass happen before the frame is drawn.
				release_thread_focus(THREAD_render);
				wait_for_thread_focus(THREAD_render);
			}
			startup_completed = true;
			show_threading_trace("Thread 1: PISDMonitor(): Rendering...");
			PISDRenderGLFrame();
			// While an edit box is open, each frame copies its text on the UI thread, waits for
			// the copy, and sends it to native code, so the native side sees live text.
			if (editbox != null)
			{
				final Semaphore runOnUiThread_mutex = new Semaphore(0);
				my_activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (editbox!=null)
							{
								keyboard_threading_buffer = editbox.getText().toString().replaceAll("[\n\r]$", "");
							}
							runOnUiThread_mutex.release();
						}
					}
				);
				try
				{
					runOnUiThread_mutex.acquire();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				me.PISDKeyboardBuffer(keyboard_threading_buffer);
			}
		}
		else
		{
			// Every state before running draws the splash frame instead of a game frame.
			PISDDrawDownloadSplash();
		}

		state_ltv = state;

		// The wait state advances only after this pass has drawn the splash, so the splash is on
		// screen for at least one frame before mounting starts.
		if (state == STATE_wait_for_spash)
		{
			goto_next_state();
		}

		main_loop_running = false;
		show_function_call_trace("PISDVIEW::PISDMonitor() - out");
	}
	/**
	 * Native code is paused only once startup has completed. Otherwise only the data managers are
	 * stopped.
	 */
	public void DoPause()
	{
		show_function_call_trace("PISDVIEW::DoPause() - in");
		Log.i("PISDLtd","PISDVIEW::DoPause()... "+startup_completed);
		if (RENDER_AND_MAIN_LOOP_IN_SAME_THREAD == true)
		{
			// In same-thread mode, wait for the current frame's pass to end, then block new
			// passes.
			while (main_loop_running==true) { Thread.yield(); }
			skip_main_loop = true;
		}
		if (startup_completed == true)
		{
			// A nonzero result from native code hands the pause to PISDSuspendingService as a
			// started service. Otherwise the pause runs inline.
			final int pause_mode = PISDUseBackgorundSave();
			if (pause_mode != 0)
			{
				Intent intent = new Intent(my_activity, PISDSuspendingService.class);
				my_activity.startService(intent);
				Log.i("PISDLtd", "PISDVIEW::DoPause()... Intent started to handle NDK Pause");
			}
			else
			{
				PISDSuspendingService.PISDPause(1);
			}
			if (sound_thread != null)
			{
				// Clearing the reference lets the next running pass start a new sound thread.
				sound_thread = null;
			}
			// Tells the loop thread or timer to stop after its current pass.
			stop_sub_threads = true;
		}
		else
		{
			if (use_obb_manager == true) obb_manager.on_stop();
			if (use_tar_manager == true) tar_manager.on_stop();
		}
		show_function_call_trace("PISDVIEW::DoPause() - out");
	}
	/**
	 * Native code is not resumed until startup has completed. Before that, the data managers are
	 * resumed and the state machine carries on from where it was.
	 */
	public void DoResume()
	{
		show_function_call_trace("PISDVIEW::DoResume() - in");
		Log.i("PISDLtd","PISDVIEW::DoResume()... ");
		if (startup_completed == false)
		{
			Log.i("PISDLtd","\t- skipping resume as startup not completed!");
			if (use_obb_manager == true) obb_manager.on_resume();
			if (use_tar_manager == true) tar_manager.on_resume();
			skip_main_loop = false;
			return;
		}
		if (RENDER_AND_MAIN_LOOP_IN_SAME_THREAD == true)
		{
			skip_main_loop = true;
		}

		disable_action_bar();
		// Cleared so the loop thread or timer created on the next running pass keeps going.
		stop_sub_threads = false;
		if (startup_completed == true)
		{
			Log.i("PISDLtd", "Calling PISDResume( "+RENDER_AND_MAIN_LOOP_IN_SAME_THREAD+" )");
			PISDResume((RENDER_AND_MAIN_LOOP_IN_SAME_THREAD==true)?1:0);
		}
		else
		{
			if (use_obb_manager == true) obb_manager.on_resume();
			if (use_tar_manager == true) tar_manager.on_resume();
		}
		skip_main_loop = false;
		show_function_call_trace("PISDVIEW::DoResume() - out");
	}
	/**
	 * Alternates ownership: the render thread hands to the app thread, and any other value hands
	 * to the render thread.
	 */
	private static int get_next_thread(int this_thread)
	{
		if (this_thread == THREAD_render) return THREAD_app;
		return THREAD_render;
	}
	/**
	 * Acts only for the current owner. It detaches the context from this thread, retrying until
	 * EGL reports success, names the other thread as next owner, marks the context free, and adds
	 * one permit to wake the waiter. thread_with_focus is set to none only after the context is
	 * detached.
	 */
	private static void release_thread_focus(int this_thread)
	{
		show_function_call_trace("PISDVIEW::release_thread_focus() - in");
		if (this_thread == thread_with_focus)
		{
			checkEGLerror("Before eglMakeCurrent(Release) - Thread "+this_thread+": release_thread_focus()", (EGL10) EGLContext.getEGL());
			while( ((EGL10) EGLContext.getEGL()).eglMakeCurrent(my_gldisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT) == false)
			{
				show_threading_trace("Thread "+this_thread+": release_thread_focus(): releasing focus failed");
				checkEGLerror("Looping eglMakeCurrent(Lock) - Thread "+this_thread+": release_thread_focus()", (EGL10) EGLContext.getEGL());
			}
			checkEGLerror("After eglMakeCurrent(Release) - Thread "+this_thread+": release_thread_focus()", (EGL10) EGLContext.getEGL());

			thread_next_focus = get_next_thread(thread_with_focus);
			thread_with_focus = THREAD_none;
			show_threading_trace("Thread "+this_thread+": release_thread_focus(): released context");
			focus_mutex.release();
			show_threading_trace("Thread "+this_thread+": release_thread_focus() released mutex");
		}
		show_function_call_trace("PISDVIEW::release_thread_focus() - out");
	}
	/**
	 * Used by a thread that does not already own the context. It polls until it is named next and
	 * the context is free, then takes the permit and makes the context current on itself. Trace:
	 * the render thread releases, so next is app, owner is none and there is one permit. The app
	 * thread then passes both loops, takes the permit, binds the context, and becomes the owner.
	 */
	private static void wait_for_thread_focus(int this_thread)
	{
		show_function_call_trace("PISDVIEW::wait_for_thread_focus() - in");
		if (this_thread != thread_with_focus)
		{
			show_threading_trace("Thread "+this_thread+": wait_for_thread_focus(): waiting until focus released for us");
			while (thread_next_focus != this_thread || thread_with_focus != THREAD_none) sleep_current_thread();
			show_threading_trace("Thread "+this_thread+": wait_for_thread_focus(): focus is now free");
			show_threading_trace("Thread "+this_thread+": wait_for_thread_focus(): waiting until mutex free");
			while (focus_mutex.tryAcquire() == false)
			{
				sleep_current_thread();
			}
			show_threading_trace("Thread "+this_thread+": wait_for_thread_focus(): mutex locked");
			checkEGLerror("Before eglMakeCurrent(Lock) - Thread "+this_thread+": wait_for_thread_focus()", (EGL10) EGLContext.getEGL());
			if( ((EGL10) EGLContext.getEGL()).eglMakeCurrent(my_gldisplay, my_glsurface, my_glsurface, my_glcontext) == false)
			{
				show_threading_trace("Thread "+this_thread+": wait_for_thread_focus(): gaining focus failed");
				checkEGLerror("Looping eglMakeCurrent(Lock) - Thread "+this_thread+": wait_for_thread_focus()", (EGL10) EGLContext.getEGL());
			}
			checkEGLerror("After eglMakeCurrent(Lock) - Thread "+this_thread+": wait_for_thread_focus()", (EGL10) EGLContext.getEGL());
			thread_with_focus = this_thread;
			show_threading_trace("Thread "+this_thread+": wait_for_thread_focus(): locked context");
		}
		show_function_call_trace("PISDVIEW::wait_for_thread_focus() - out");
	}
	/**
	 * In split-thread mode the app thread gives up the context and waits to get it back, so a
	 * frame is rendered before it continues. In same-thread mode it does nothing.
	 */
	private static void wait_on_blit()
	{
		if (RENDER_AND_MAIN_LOOP_IN_SAME_THREAD == false)
		{
			release_thread_focus(THREAD_app);
			wait_for_thread_focus(THREAD_app);
		}
	}
	/**
	 * A missing vibrate permission raises SecurityException, which is logged instead of thrown.
	 */
	private static void vibrate_device(long duration)
	{
		try
		{
			((Vibrator) my_activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
			Log.i("PISDLtd", "Vibrating for "+duration+" ms");
		}
		catch (SecurityException e)
		{
			Log.i("PISDLtd", "WARNING: vibration ignored as permission not granted.");
		}
	}
	/**
	 * Sets the static activity and view references first, because every helper depends on them. It
	 * then prepares the data paths and installer flags, configures EGL and the renderer, builds
	 * the helpers and data managers, and moves the state machine to load_lib.
	 */
	public PISDVIEW(Activity p_activity, final int major_obb_version , final String pub_key_ext, final String pub_key_tar)
	{
		super(p_activity);
		my_activity = p_activity;
		me = this;
		show_function_call_trace("PISDVIEW::PISDVIEW() - in");
		Log.i("PISDLtd","  ");
		Log.i("PISDLtd","*******************************************");
		Log.i("PISDLtd","- PISD Ltd Android framework initialising -");
		Log.i("PISDLtd","*******************************************");
		Log.i("PISDLtd","  ");

		if (RENDER_AND_MAIN_LOOP_IN_SAME_THREAD == true)
		{
			Log.i("PISDLtd","Staring framework with main loop and rendering in same thread.");
		}
		else
		{
			Log.i("PISDLtd","Staring framework with main loop and rendering in different threads.");
		}
		disable_action_bar();
		
		// migrate old files from root of data path into an AppData folder if not done already...
		File data_dir = new File(p_activity.getExternalFilesDir(null).getAbsolutePath(),"AppData");
		if (data_dir.exists()==false)
		{
			Log.i("PISDLtd","Creating new data path...");
			data_dir.mkdir();
			FilenameFilter no_appdata_files = new FilenameFilter()
				{
					public boolean accept(File f, String file_name)
					{
						if (file_name.equals("AppData")==false) return true;
						return false;
					}
				};
			File [] data_files = new File(p_activity.getExternalFilesDir(null).getAbsolutePath()).listFiles(no_appdata_files);
			int index = 0;
			while (index < data_files.length)
			{
				Log.i("PISDLtd","Moving old data "+data_files[index].getAbsolutePath());
				data_files[index].renameTo(new File(p_activity.getExternalFilesDir(null).getAbsolutePath(),"AppData/"+data_files[index].getName()));
				index++;
			}
		}
		app_data_path=data_dir.getAbsolutePath();
		Log.i("PISDLtd","Found App Data Path: "+ app_data_path);
		
		// Checks two fixed mount points for external storage in order; if neither is a directory,
		// ext_sd_path is null.
		data_dir = new File("/mnt/extsd");
		if (data_dir.exists()==true && data_dir.isDirectory()==true)
		{
			ext_sd_path=data_dir.getAbsolutePath();
		}
		else
		{
			data_dir = new File("/mnt/external_sd");
			if (data_dir.exists()==true && data_dir.isDirectory()==true)
			{
				ext_sd_path=data_dir.getAbsolutePath();
			}
			else
			{
				ext_sd_path=null;
			}
		}
		
		// The installer package name sets from_google_play or from_amazon. A null or unknown
		// installer sets neither.
		String installer = p_activity.getPackageManager().getInstallerPackageName(p_activity.getPackageName());
		if (installer != null && installer.equals("com.android.vending"))
		{
			Log.i("PISDLtd","Installed from GooglePlay...");
			from_google_play = true;
		}
		else if ( installer != null && installer.equals("com.amazon.venezia") )
		{
			Log.i("PISDLtd","Installed from Amazon...");
			from_amazon = true;
		}
		else
		{
			Log.i("PISDLtd","Installed from unknown source ("+installer+")...");
		}

		this.setZOrderOnTop(true);
		// The context factory and config chooser are set before setRenderer because GLSurfaceView
		// does not accept them afterwards.
		this.setEGLContextFactory(new PISDContextFactory());
		this.setEGLConfigChooser(new PISDConfigChooser());
		my_renderer = new PISDRenderer();
		my_renderer.set_view(this);
		this.setRenderer(my_renderer);

		pisd_iap = new PISDIAP(my_activity);
		pisd_scan = new PISDSCAN(my_activity);
		input_method_manager = (InputMethodManager) my_activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		String msg;
		if (use_obb_manager)
		{
			msg = "Initialising OBB manager...";
			// The OBB manager is given pub_key_ext only when the app came through the
			// from_google_play installer, and null otherwise.
			obb_manager = new PISDOBBMANAGER(p_activity, major_obb_version, (from_google_play==true)?(pub_key_ext):(null));
		}
		else
		{
			msg = "OBB manager disabled.";
		}
		Log.i("PISDLtd",msg);
		if (use_tar_manager)
		{
			msg = "Initialising TAR manager...";
			tar_manager = new PISDTARMANAGER(p_activity, major_obb_version, pub_key_tar);
			tar_manager.remove_old_data(major_obb_version);
		}
		else
		{
			msg = "TAR manager disabled.";
		}
		Log.i("PISDLtd",msg);

		if (startup_completed != true)
		{
			// The sound runnable opens a stereo 16-bit stream at 11025 Hz with the minimum buffer
			// size and releases any earlier track. It then runs the native sound loop with twice
			// that buffer size.
			sound_func = new Runnable()
			{
				public void run()
				{
					int sound_buffer_size = AudioTrack.getMinBufferSize(11025,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
					AudioTrack old_device = sound_device;
					sound_device = new AudioTrack(AudioManager.STREAM_MUSIC,11025,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT,sound_buffer_size,AudioTrack.MODE_STREAM);
					if (old_device != null) old_device.release();
					sound_device.play();
					PISDRunSoundThread(sound_buffer_size*2);
					return;
				}
			};
			dst_bounds = new Rect();
			// Moves from idle to load_lib so the first frame loads and configures the library.
			goto_next_state();
		}
		
		this.setFocusableInTouchMode(true);
		LoadNDK();
		show_function_call_trace("PISDVIEW::PISDVIEW() - out");
	}

	public void disable_hardware_keyboard()
	{
		keyboard_failed = 1;
	}

	/**
	 * Only redraws in the running state; before that, the splash is drawn each frame anyway.
	 */
	public void RedrawBackBuffer()
	{
		if (state == STATE_running) PISDRedrawBackBuffer();
	}
	
	/**
	 * Returns false while a dialog is showing so the platform handles the key. Volume keys adjust
	 * the music stream with the system UI. Any other key goes to native code as pressed, and a
	 * sleeping loop thread is interrupted.
	 */
	public boolean KeyDown(int keyCode, int char_code)
	{
		show_function_call_trace("PISDVIEW::KeyDown() - in");
		if (alert_dialog_showing == true) return false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			Log.i("PISDLtd","Adjusting volume up...");
			AudioManager audioManager = (AudioManager) PISDVIEW.my_activity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			Log.i("PISDLtd","Adjusting volume down...");
			AudioManager audioManager = (AudioManager) PISDVIEW.my_activity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		else
		{
			PISDKeyEvent(keyCode, char_code, 1);
			if (renderer_thread!=null && renderer_thread.isInterrupted()==false) renderer_thread.interrupt();
		}
		show_function_call_trace("PISDVIEW::KeyDown() - out");
		return true;
	}
	/**
	 * Volume keys return false on release. With an edit box open, Enter closes the keyboard and
	 * sends a full Enter press and release with character 10. Any other release goes to native
	 * code with character 0.
	 */
	public boolean KeyUp(int keyCode)
	{
		show_function_call_trace("PISDVIEW::KeyUp() - in");
		if (alert_dialog_showing == true) return false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return false;
		}
		else
		{
			if (editbox!=null && keyCode == KeyEvent.KEYCODE_ENTER)
			{
				Log.i("PISDLtd","Hiding keyboard...");
				hide_keyboard();
				PISDKeyEvent(KeyEvent.KEYCODE_ENTER, 10, 1);
				PISDKeyEvent(KeyEvent.KEYCODE_ENTER, 10, 0);
			}
			else
			{
				PISDKeyEvent(keyCode, 0, 0);
			}
			if (renderer_thread!=null && renderer_thread.isInterrupted()==false) renderer_thread.interrupt();
		}
		show_function_call_trace("PISDVIEW::KeyUp() - out");
		return true;
	}
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		show_function_call_trace("PISDVIEW::onSizeChanged() - in");
		Log.i("PISDLtd","onSizeChanged(): "+w+"x"+h);
		super.onSizeChanged(w, h, oldw, oldh);
		// The stored rectangle is inclusive; the view size only reaches native code here when
		// running, because earlier states send it themselves.
		dst_bounds.set(0, 0, w-1, h-1);
		if (state == STATE_running)
		{
			Log.i("PISDLtd", "onSizeChanged: changing display");
			set_display_info();
		}
		show_function_call_trace("PISDVIEW::onSizeChanged() - out");
	}
	/**
	 * Any touch closes the keyboard first. Pointer 0 is the touch point, with keyboard_offset
	 * added to Y. Other pointers become joystick id-1, with dx and dy scaled from the centre. With
	 * width() 1079 (half 539), x 808 gives (808-539)*100/539 = 49. Lifting a joystick pointer
	 * sends 0,0.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		show_function_call_trace("PISDVIEW::onTouchEvent() - in");
		if (alert_dialog_showing == true) return true;
		hide_keyboard();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
			{
				int i = 0;
				while (i < event.getPointerCount())
				{
					if (event.getPointerId(i) == 0)
					{
						PISDTouchMove((int)event.getX(i),((int)event.getY(i))+keyboard_offset);
					}
					else
					{
						int dx = ((int)event.getX(i)-dst_bounds.width()/2)*100/(dst_bounds.width()/2);
						int dy = ((int)event.getY(i)-dst_bounds.height()/2)*100/(dst_bounds.height()/2);
						PISDJoystick((event.getPointerId(i)-1),dx,dy);
					}
					i++;
				}
				break;
			}
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				if (event.getPointerId(event.getActionIndex()) == 0)
				{
					PISDTouchDown((int)event.getX(event.getActionIndex()),((int)event.getY(event.getActionIndex()))+keyboard_offset);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				if (event.getPointerId(event.getActionIndex()) == 0)
				{
					PISDTouchUp((int)event.getX(event.getActionIndex()),(int)event.getY(event.getActionIndex())+keyboard_offset);
				}
				else
				{
					PISDJoystick(event.getPointerId(event.getActionIndex())-1,0,0);
				}
				break;
			}
		}
		if (renderer_thread!=null && renderer_thread.isInterrupted()==false) renderer_thread.interrupt();
		show_function_call_trace("PISDVIEW::onTouchEvent() - out");
		return true;
	}
	public void Restart()
	{
		show_function_call_trace("PISDVIEW::Restart() - in");
		Log.i("PISDLtd","PISDVIEW - App restarted...");
		my_activity.setContentView(this);
		show_function_call_trace("PISDVIEW::Restart() - out");
	}
	public void Start()
	{
		show_function_call_trace("PISDVIEW::Start() - in");
		Log.i("PISDLtd","PISDVIEW - App started...");
		my_activity.setContentView(this);
		show_function_call_trace("PISDVIEW::Start() - out");
	}
	/**
	 * Results are routed by request code to the purchase helper or the scan helper, only when that
	 * helper exists.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		show_function_call_trace("PISDVIEW::onActivityResult() - in");
		if (requestCode == 1001 && pisd_iap !=null)
		{
			pisd_iap.onActivityResult(resultCode, data);
		}
		if (requestCode == 1002 && pisd_scan !=null)
		{
			pisd_scan.onActivityResult(resultCode, data);
		}
		show_function_call_trace("PISDVIEW::onActivityResult() - out");
	}
	public void allow_iap_null_callback()
	{
		pisd_iap.AllowNullCallback();
	}
	public void Resume()
	{
		show_function_call_trace("PISDVIEW::Resume() - in");
		// GLSurfaceView resumes its render thread before DoResume resumes native code.
		super.onResume();
		Log.i("PISDLtd","PISDVIEW - App resumed in state: "+STATE_NAMES[state]+"-"+startup_completed);
		DoResume();
		show_function_call_trace("PISDVIEW::Resume() - out");
	}
	public void Stop()
	{
		show_function_call_trace("PISDVIEW::Stop() - in");
		Log.i("PISDLtd","PISDVIEW - App stopped in state: "+STATE_NAMES[state]+"-"+startup_completed);
		show_function_call_trace("PISDVIEW::Stop() - out");
	}
	public void Pause()
	{
		show_function_call_trace("PISDVIEW::Pause() - in");
		Log.i("PISDLtd","PISDVIEW - App paused in state: "+STATE_NAMES[state]+"-"+startup_completed);
		// The keyboard text is flushed and native code paused before GLSurfaceView pauses its
		// render thread.
		hide_keyboard();
		DoPause();
		super.onPause();
		show_function_call_trace("PISDVIEW::Pause() - out");
	}
	public void Destroy()
	{
		show_function_call_trace("PISDVIEW::Destroy() - in");
		// Unmounts whichever data managers are enabled, then destroys the two helpers.
		if (use_obb_manager == true) obb_manager.unmount();
		if (use_tar_manager == true) tar_manager.unmount();
		pisd_iap.Destroy();
		pisd_scan.Destroy();
		show_function_call_trace("PISDVIEW::Destroy() - out");
	}
	/**
	 * From API 19 it sets immersive sticky fullscreen, and a listener sets the flags again
	 * whenever the fullscreen bit is cleared. From API 11 to 18 it hides the action bar if there
	 * is one.
	 */
	public void disable_action_bar()
	{
		if (Build.VERSION.SDK_INT >= 19)
		{
			final View decorView = my_activity.getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN)==0)
					{
						decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				}});
		}
		else if (Build.VERSION.SDK_INT > 10)
		{
			if (my_activity.getActionBar() != null)
			{
				my_activity.getActionBar().hide();
			}
		}
	}
	/**
	 * Drains every pending EGL error, logging each with its label and a description where one is
	 * known. It returns once eglGetError reports success.
	 */
	private static void checkEGLerror(String label, EGL10 egl)
	{
		String msg="";
		while (true)
		{
			int error = egl.eglGetError();
			if (error == EGL10.EGL_SUCCESS) break;
			msg = "";
			if (error == EGL10.EGL_NOT_INITIALIZED) msg = "EGL_NOT_INITIALIZED - display is a valid but uninitialized display.";
			if (error == EGL10.EGL_BAD_ACCESS) msg = "EGL_BAD_ACCESS - context is current to some other thread or would exceed the number of current context.";
			if (error == EGL10.EGL_BAD_ALLOC) msg = "EGL_BAD_ALLOC - the ancillary buffers for draw and read cannot be allocated.";
			if (error == EGL10.EGL_BAD_CONTEXT) msg = "EGL_BAD_CONTEXT - context is not a valid context.";
			if (error == EGL10.EGL_BAD_CURRENT_SURFACE) msg = "EGL_BAD_CURRENT_SURFACE - the previous context of the calling thread has unflushed commands.";
			if (error == EGL10.EGL_BAD_DISPLAY) msg = "EGL_BAD_DISPLAY - display is not a valid EGLDisplay handle.";
			if (error == EGL10.EGL_BAD_SURFACE) msg = "EGL_BAD_SURFACE - either draw or read are not valid EGL surfaces.";
			if (error == EGL10.EGL_BAD_MATCH) msg = "EGL_BAD_MATCH - context EGL_NO_CONTEXT and either draw or read EGL_NO_SURFACE mis-match or draw and read cannot fit into graphics memory simultaneously.";
			if (error == EGL10.EGL_BAD_NATIVE_WINDOW) msg = "EGL_BAD_NATIVE_WINDOW - a native window underlying either draw or read is no longer valid.";
			Log.e("PISDLtd", String.format("%s: EGL error: 0x%x %s", label, error, msg));
		}
	}
	/**
	 * Creates the context with client version 3 and stores it in my_glcontext, so the focus
	 * handoff can make it current on the app thread.
	 */
	private static class PISDContextFactory implements GLSurfaceView.EGLContextFactory 
	{
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE };
			String dialog_text = "creating OpenGL ES 3.0 context";
			Log.i("PISDLtd",dialog_text);
			checkEGLerror("Before eglCreateContext",egl);
			my_glcontext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEGLerror("After eglCreateContext",egl);
			return my_glcontext;
		}
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			egl.eglDestroyContext( display, context );
		}
	}
	/**
	 * Connects GLSurfaceView to this view. Each frame runs PISDMonitor on the GL thread, surface
	 * changes refresh the stored draw surface, and surface creation captures the EGL handles and
	 * pixel format before redrawing the back buffer.
	 */
	private static class PISDRenderer implements Renderer
	{
		public PISDVIEW my_view;
		public PISDRenderer()
		{
		}
		public void set_view(PISDVIEW view)
		{
			my_view = view;
		}
		public void onDrawFrame(GL10 gl)
		{
			show_function_call_trace("PISDRenderer::onDrawFrame() - in");
			my_view.PISDMonitor();
			show_function_call_trace("PISDRenderer::onDrawFrame() - out");
		}
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			show_function_call_trace("PISDRenderer::onSurfaceChanged() - in");
			Log.i("PISDLtd","PISDRenderer: onSurfaceChanged()");
			// The draw surface is read again here because it may have been recreated since
			// onSurfaceCreated.
			my_glsurface = ((EGL10) EGLContext.getEGL()).eglGetCurrentSurface (EGL10.EGL_DRAW);
			show_function_call_trace("PISDRenderer::onSurfaceChanged() - out");
		}
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			show_function_call_trace("PISDRenderer::onSurfaceCreated() - in");
			Log.i("PISDLtd","PISDRenderer: onSurfaceCreated()");
			EGL10 egl = (EGL10) EGLContext.getEGL();
			egl.eglGetCurrentDisplay();
			int[] value = new int[1];
			my_gldisplay = egl.eglGetCurrentDisplay();
			my_glsurface = ((EGL10) EGLContext.getEGL()).eglGetCurrentSurface (EGL10.EGL_DRAW);
			DisplayMetrics metrics = new DisplayMetrics();
			my_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			gles_dpi = metrics.densityDpi;
			egl.eglGetConfigAttrib(my_gldisplay, config, EGL10.EGL_BUFFER_SIZE, value);
			gles_pixel_depth = value[0];
			egl.eglGetConfigAttrib(my_gldisplay, config, EGL10.EGL_ALPHA_SIZE, value);
			gles_alpha_depth = value[0];
			gl.glGetIntegerv(GL10.GL_UNPACK_ALIGNMENT, value, 0);
			// With any alpha bits the alignment is forced to 1; otherwise the GL unpack alignment
			// is used.
			gles_alignment = (gles_alpha_depth > 0?1:value[0]);
			Log.i("PISDLtd","OpenGLES Pixel Format: Depth = "+gles_pixel_depth+" Alpha = "+gles_alpha_depth+" Alignment = "+gles_alignment);
			gl.glDisable(GL10.GL_STENCIL_TEST);
			gl.glStencilMask(0xff);
			gl.glStencilFunc(GL10.GL_ALWAYS, 1, 0xff);
			Log.i("PISDLtd","OpenGLES: Stencil buffer cleared");
			my_view.RedrawBackBuffer();
			// Accepted formats are 32 or 24 bits, or 16 bits with no alpha. Anything else shows a
			// dialog and sets ndk_finished, so the next frame exits.
			if (gles_pixel_depth == 32)
			{
				String dialog_text = "\t- Using RGBA_8888 texture format";
				Log.i("PISDLtd",dialog_text);
			}
			else if (gles_pixel_depth == 24)
			{
				String dialog_text = "\t- Using RGBA_8888 for 24bit texture format";
				Log.i("PISDLtd",dialog_text);
			}
			else if (gles_pixel_depth == 16 && gles_alpha_depth == 0)
			{
				String dialog_text = "\t- Using RGB_SHORT_565 texture format";
				Log.i("PISDLtd",dialog_text);
			}
			else
			{
				show_dialog("Can't Open Display","This device does not appear to support OpenGL textures!");
				Log.i("PISDLtd","***!! OpenGLES textures won't bind to RGB 565 or RGBA 8888. !!***");
				ndk_finished = true;
			}
			show_function_call_trace("PISDRenderer::onSurfaceCreated() - out");
		}
	}	
	/**
	 * An EditText that closes text entry on any key seen before the input method, and consumes
	 * that key.
	 */
	public static class PISDEditText extends EditText
	{
		public PISDEditText(Context p_context)
		{
			super(p_context);
		}
		public boolean onKeyPreIme(int key_code, KeyEvent key_event)
		{
			Log.i("PISDLtd","PISDEditText: aborting keyboard");
			hide_keyboard();
			return true;
		}
	}

	/**
	 * Picks an EGL config by asking for ES2-renderable configs with at least 4 bits per colour
	 * channel. It then ranks those configs against a fixed list of colour, alpha, depth and
	 * stencil patterns.
	 */
	private static class PISDConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		/**
		 * A scratch array shared by every findConfigAttrib call.
		 */
		private int mValue[] = new int [1];
		private static int EGL_OPENGL_ES2_BIT = 4;
		private static int[] bestConfigAttribs2 =
		{
		    EGL10.EGL_RED_SIZE, 		4,
		    EGL10.EGL_GREEN_SIZE,		4,
		    EGL10.EGL_BLUE_SIZE,		4,
		    EGL10.EGL_RENDERABLE_TYPE,	EGL_OPENGL_ES2_BIT,
		    EGL10.EGL_NONE
		};
		/**
		 * Returns the attribute value, or defaultValue when the query fails.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
		{
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
			{
				return mValue[0];
			}
			return defaultValue;
		}
		/**
		 * The attribute and name arrays are parallel and must stay in the same order. A failed
		 * query drains the EGL error queue before the next one.
		 */
		private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
			int[] attributes = 
			{
					EGL10.EGL_BUFFER_SIZE,
					EGL10.EGL_ALPHA_SIZE,
					EGL10.EGL_BLUE_SIZE,
					EGL10.EGL_GREEN_SIZE,
					EGL10.EGL_RED_SIZE,
					EGL10.EGL_DEPTH_SIZE,
					EGL10.EGL_STENCIL_SIZE,
					EGL10.EGL_CONFIG_CAVEAT,
					EGL10.EGL_CONFIG_ID,
					EGL10.EGL_LEVEL,
					EGL10.EGL_MAX_PBUFFER_HEIGHT,
					EGL10.EGL_MAX_PBUFFER_PIXELS,
					EGL10.EGL_MAX_PBUFFER_WIDTH,
					EGL10.EGL_NATIVE_RENDERABLE,
					EGL10.EGL_NATIVE_VISUAL_ID,
					EGL10.EGL_NATIVE_VISUAL_TYPE,
					0x3030, // EGL_PRESERVED_RESOURCES
					EGL10.EGL_SAMPLES,
					EGL10.EGL_SAMPLE_BUFFERS,
					EGL10.EGL_SURFACE_TYPE,
					EGL10.EGL_TRANSPARENT_TYPE,
					EGL10.EGL_TRANSPARENT_RED_VALUE,
					EGL10.EGL_TRANSPARENT_GREEN_VALUE,
					EGL10.EGL_TRANSPARENT_BLUE_VALUE,
					0x3039, // EGL_BIND_TO_TEXTURE_RGB
					0x303A, // EGL_BIND_TO_TEXTURE_RGBA
					0x303B, // EGL_MIN_SWAP_INTERVAL
					0x303C, // EGL_MAX_SWAP_INTERVAL
					EGL10.EGL_LUMINANCE_SIZE,
					EGL10.EGL_ALPHA_MASK_SIZE,
					EGL10.EGL_COLOR_BUFFER_TYPE,
					EGL10.EGL_RENDERABLE_TYPE,
					0x3042, // EGL_CONFORMANT
			};
			String[] names = 
			{
					"EGL_BUFFER_SIZE",
					"EGL_ALPHA_SIZE",
					"EGL_BLUE_SIZE",
					"EGL_GREEN_SIZE",
					"EGL_RED_SIZE",
					"EGL_DEPTH_SIZE",
					"EGL_STENCIL_SIZE",
					"EGL_CONFIG_CAVEAT",
					"EGL_CONFIG_ID",
					"EGL_LEVEL",
					"EGL_MAX_PBUFFER_HEIGHT",
					"EGL_MAX_PBUFFER_PIXELS",
					"EGL_MAX_PBUFFER_WIDTH",
					"EGL_NATIVE_RENDERABLE",
					"EGL_NATIVE_VISUAL_ID",
					"EGL_NATIVE_VISUAL_TYPE",
					"EGL_PRESERVED_RESOURCES",
					"EGL_SAMPLES",
					"EGL_SAMPLE_BUFFERS",
					"EGL_SURFACE_TYPE",
					"EGL_TRANSPARENT_TYPE",
					"EGL_TRANSPARENT_RED_VALUE",
					"EGL_TRANSPARENT_GREEN_VALUE",
					"EGL_TRANSPARENT_BLUE_VALUE",
					"EGL_BIND_TO_TEXTURE_RGB",
					"EGL_BIND_TO_TEXTURE_RGBA",
					"EGL_MIN_SWAP_INTERVAL",
					"EGL_MAX_SWAP_INTERVAL",
					"EGL_LUMINANCE_SIZE",
					"EGL_ALPHA_MASK_SIZE",
					"EGL_COLOR_BUFFER_TYPE",
					"EGL_RENDERABLE_TYPE",
					"EGL_CONFORMANT",
			};
			int[] value = new int[1];
			for (int i = 0; i < attributes.length; i++)
			{
				int attribute = attributes[i];
				String name = names[i];
				if (egl.eglGetConfigAttrib(display, config, attribute, value))
				{
					Log.i("PISDLtd",String.format("  %s: %d\n", name, value[0]));
				}
				else
				{
					Log.i("PISDLtd",String.format("  %s: failed\n", name));
					while (egl.eglGetError() != EGL10.EGL_SUCCESS);
				}
			}
		}
		private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
		{
			int numConfigs = configs.length;
			Log.i("PISDLtd",String.format("%d configurations", numConfigs));
			for (int i = 0; i < numConfigs; i++)
			{
				Log.i("PISDLtd",String.format("Configuration %d:\n", i));
				printConfig(egl, display, configs[i]);
			}
		}
		/**
		 * The first query only counts matching configs, and the second fetches them into an array
		 * of that size. A count of zero throws.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			int[] num_config = new int [1];
			egl.eglChooseConfig(display, bestConfigAttribs2, null, 0, num_config);
			if (num_config[0] <= 0)
			{
				throw new IllegalArgumentException("No configs match configSpec");
			}
			EGLConfig[] configs = new EGLConfig[num_config[0]];
			egl.eglChooseConfig(display, bestConfigAttribs2, configs, num_config[0], num_config);
			return chooseConfig(egl, display, configs);
		}
		/**
		 * Each config whose sample count fits is tested against all 13 patterns. A pattern value
		 * of -1 means that channel must be 0; any other value is a minimum. A later matching
		 * config overwrites an earlier one, so each pattern keeps the last match. The first found
		 * pattern in list order wins. For example, an 8-8-8 config with no alpha, depth or stencil
		 * only fits the 8-8-8 pattern with none for each, near the end.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
		{
			class PICKED
			{
				public int r;
				public int g;
				public int b;
				public int a;
				public int d;
				public int s;
				public EGLConfig conf;
				public boolean found;
				public PICKED(int r_, int g_, int b_, int a_, int d_, int s_)
				{
					r = r_;
					g = g_;
					b = b_;
					a = a_;
					d = d_;
					s = s_;
					found = false;
				}
			}
			PICKED []
			cfgs =
			{
				new PICKED(8, 8, 8, 8, 24, 8),
				new PICKED(8, 8, 8, 8, 16, 8),
				new PICKED(8, 8, 8, 8, 24, 0),
				new PICKED(8, 8, 8, 4, 24, 0),
				new PICKED(8, 8, 8, 8, 16, 0),
				new PICKED(8, 8, 8, 4, 16, 0),
				new PICKED(8, 8, 8, 4, 4, 0),
				new PICKED(8, 8, 8, 4, 4, 0),
				new PICKED(5, 6, 5, 4, 4, 0),
				new PICKED(8, 8, 8, 4, -1, 0),
				new PICKED(5, 6, 5, 4, -1, 0),
				new PICKED(8, 8, 8, -1, -1, 0),
				new PICKED(5, 6, 5, -1, -1, 0)
			};
			Log.i("PISDLtd","Finding compatible GLES hardware configuration...");
			for (EGLConfig config : configs)
			{
				int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				int samples = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES, 0);
				int requested_msaa = PISDVIEW.gles_requested_msaa;
				// -1 accepts any sample count; otherwise the count must equal the library's
				// request.
				if ((requested_msaa == -1 || samples == requested_msaa) && d>=0 && s>=0)
				{
					int i = 0;
					// 13 is the length of cfgs, so this loop and the one below must change
					// together with the table.
					while (i<13)
					{
						if (((cfgs[i].r>=0&&r>=cfgs[i].r)||(cfgs[i].r<0&&r==0)) &&
							((cfgs[i].g>=0&&g>=cfgs[i].g)||(cfgs[i].g<0&&g==0)) &&
							((cfgs[i].b>=0&&b>=cfgs[i].b)||(cfgs[i].b<0&&b==0)) &&
							((cfgs[i].a>=0&&a>=cfgs[i].a)||(cfgs[i].a<0&&a==0)))
						{
							if (((cfgs[i].d>=0&&d>=cfgs[i].d)||(cfgs[i].d<0&&d==0)) &&
								((cfgs[i].s>=0&&s>=cfgs[i].s)||(cfgs[i].s<0&&s==0)))
							{
								cfgs[i].found = true;
								cfgs[i].conf = config;
							}
						}
						i++;
					}
				}
			}
			int n=0;
			String opt;
			while (n!=13)
			{
				opt = "Option "+(n+1)+": "+cfgs[n].r+"-"+cfgs[n].g+"-"+cfgs[n].b;
				opt += "; Alpha: ";
				opt += (cfgs[n].a<0?"None":cfgs[n].a+" (or above)");
				opt += "; Depth: ";
				opt += (cfgs[n].d<0?"None":cfgs[n].d+" (or above)");
				opt += "; Stencil: ";
				opt += (cfgs[n].s<0?"None":cfgs[n].s+" (or above)");
				opt += (cfgs[n].found?" - FOUND":" - NOT FOUND, trying next in list.");
				Log.i("PISDLtd",opt);
				if (cfgs[n].found==true)
				{
					int r = findConfigAttrib(egl, display, cfgs[n].conf, EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttrib(egl, display, cfgs[n].conf, EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttrib(egl, display, cfgs[n].conf, EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttrib(egl, display, cfgs[n].conf, EGL10.EGL_ALPHA_SIZE, 0);
					int d = findConfigAttrib(egl, display, cfgs[n].conf, EGL10.EGL_DEPTH_SIZE, 0);
					int s = findConfigAttrib(egl, display, cfgs[n].conf, EGL10.EGL_STENCIL_SIZE, 0);
					opt = ""+r+"-"+g+"-"+b+"-"+"a"+a+"-"+"d"+d+"-"+"s"+s;
					opt += " PICKED - format matches specification";
					Log.i("PISDLtd",opt);
					printConfig(egl, display, cfgs[n].conf);
					return cfgs[n].conf;
				}
				n++;
			}
			Log.i("PISDLtd","***!! no compatible format found... !!***");
			// Returns null when no pattern found a config.
			return null;
		}
	}
}
