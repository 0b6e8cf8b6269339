/*
 * Bridges a push-notification library to the module layer. A constructor obtains the Push instance
 * for the most recent activity and hands it sender IDs, and initialize registers a callback. The
 * static Description, Register and Unregister entry points read or change push settings and local
 * notifications through push.libPush. Each entry point has four overloads: the JSON forms parse
 * with gson and fall through to the argument form, and a null handler is replaced by one that
 * reports to delegate under the matching C2SModuleApi value. On success the handler is posted to
 * the UI thread, while the return value reports only argument or parse errors.
 */
package com.daldavel.module;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daldavel.module.push.Push;
import com.daldavel.module.push.PushCallback;
import com.galvivo.HiveActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class C2SModulePush extends C2SModule {
	/**
	 * Filled by either constructor; initialize dereferences it, so a constructor must have set it
	 * first.
	 */
	public Push libPush = null;

	/**
	 * Copies senderIdList entries while they are Strings and stops at the first non-String,
	 * leaving later slots null, so ["a", 5, "b"] yields {"a", null, null}. A missing list passes
	 * null to setExtendsSenderIDs.
	 */
	public C2SModulePush(C2SModuleArgument args) {
		boolean useStaging = args.getBoolean("useStaging");
		boolean useJpush = args.getBoolean("useJpush");
		boolean useAmazonPush = args.getBoolean("useAmazonPush");
		// only consulted when neither JPush nor Amazon push is requested
		boolean useThirdPartyPush = !useJpush && !useAmazonPush && args.getBoolean("useThirdPartyPush");

		Object[] tmpSenderIdList = (Object[])args.getObject("senderIdList"); 
		String[] senderIDList = null;
		if (tmpSenderIdList != null) {
			senderIDList = new String[tmpSenderIdList.length];
			int index = 0;
			for (Object item : tmpSenderIdList) {
				if ((item instanceof String)) { 
					senderIDList[index++] = (String) item;
				} else {
					break;
				}
			}			
		}
		
		libPush = Push.getInstance(HiveActivity.INSTANCE.getRecentActivity());
		libPush.setExtendsSenderIDs(senderIDList);		
	}
	
	/**
	 * Gets the Push instance the same way but sets no sender IDs; the boolean is not read.
	 */
	public C2SModulePush(boolean dumb) {
		libPush = Push.getInstance(HiveActivity.INSTANCE.getRecentActivity());
	}

	/**
	 * Registers an FnPushCallback and returns a no-argument C2SModuleError, the same value the
	 * other entry points return when they succeed.
	 */
	public C2SModuleError initialize(C2SModuleArgument args) { 
		boolean showLog = args.getBoolean("showLog");		
		
		libPush.registerCallbackHandler(new FnPushCallback()); 
		
		return new C2SModuleError();
	}
	

	/**
	 * Lifecycle hooks declared by C2SModule; each is empty here.
	 */
	@Override
	public void onResumeInternal() { }
	@Override
	public void onPauseInternal() { }	
	@Override
	public void onDestroyInternal() { }
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) { }	
	@Override
	public void onNewIntentInternal(Intent intent) { }
	@Override
	public void onStartInternal() {}
	@Override
	public void onStopInternal() {}
	@Override
	public void onRestartInternal() {}
	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
	
	
	public static C2SModuleError Description(C2SModuleArgument args) {
		return Description(args, null);
	}
	
	/**
	 * Reads the current settings, applies as an override each key present in args, then writes the
	 * resulting values back into args with the registration ID as pushToken and hands them to the
	 * handler. Stored integer flags count as on only when equal to 1, so a stored 2 is reported as
	 * false.
	 */
	public static C2SModuleError Description(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
		if (args == null)
			args = new C2SModuleArgument();

		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument args, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushDescription, args, error);
				}
			};
		}			
		
		int usePush = ((push.libPush.getPush() == 1) ? 1 : 0);		
		boolean operationGCM = push.libPush.getOperationRemotePushOnRunning();
		boolean operationLocal = push.libPush.getOperationLocalPushOnRunning();
		
		int useNotice = ((push.libPush.getAgreeNotice() == 1) ? 1 : 0);
		int useNight = ((push.libPush.getAgreeNight() == 1) ? 1 : 0);

		// Push and the two on-running flags are written to the library as soon as their key is
		// found.
		if (args.containsKey("usePush")) {
			usePush = (args.getBoolean("usePush") ? 1 : 0);
			push.libPush.setPush(usePush);
		}
		
		if (args.containsKey("operationGCM")) {
			operationGCM = args.getBoolean("operationGCM");
			push.libPush.setOperationRemotePushOnRunning(operationGCM);
		}
		
		if (args.containsKey("operationLocal")) {
			operationLocal = args.getBoolean("operationLocal");
			push.libPush.setOperationLocalPushOnRunning(operationLocal);			
		}

		// useNotice and useNight are only collected here; setAgree below stores both together, so
		// it runs even when neither key was given and rewrites the current values.
		if (args.containsKey("useNotice"))
			useNotice = (args.getBoolean("useNotice") ? 1 : 0);

		if (args.containsKey("useNight"))
			useNight = (args.getBoolean("useNight") ? 1 : 0);
		
		push.libPush.setAgree(useNotice, useNight);		

		args.putData("usePush", (usePush != 0));
		// The on-running flags are read back from the library rather than taken from the locals.
		args.putData("operationGCM", push.libPush.getOperationRemotePushOnRunning());
		args.putData("operationLocal", push.libPush.getOperationLocalPushOnRunning());
		args.putData("useNotice", (useNotice != 0));
		args.putData("useNight", (useNight != 0));
		args.putData("pushToken", push.libPush.getRegistrationId());

		final C2SModuleCompletionHandler handlerForCompletion = handler;
		final C2SModuleArgument argForCompletion = args;

		// The handler gets a null error. Activity.runOnUiThread runs it at once if this is called
		// on the UI thread, and otherwise queues it to run later.
		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	handlerForCompletion.onComplete(argForCompletion, null);            	
            }
        });		
				
		return new C2SModuleError();
	}

	
	/**
	 * Null or empty JSON leaves args null, which Description replaces with an empty argument, so
	 * the current settings are reported unchanged. A parse exception returns InvalidJsonFormat
	 * without calling any handler.
	 */
	public static C2SModuleError Description(String json) {
		C2SModuleArgument args = null;

		if ((json != null)  && !(json.isEmpty())) {
			try {
				args = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Description(args, null);
	}	
	
	/**
	 * Same parsing as the one-argument form, but it keeps the caller's handler.
	 */
	public static C2SModuleError Description(String json, C2SModuleCompletionHandler handler) {
		C2SModuleArgument args = null;

		if ((json != null) && !(json.isEmpty())) {
			try {
				args = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Description(args, handler);
	}

	
	public static C2SModuleError Register(C2SModuleArgument args) {
		return Register(args, null);
	}
	
	/**
	 * Schedules a local notification. pushId and after are checked for presence before the typed
	 * getters run. The other fields are copied into a Bundle under renamed keys (pushId becomes
	 * noticeID, message becomes msg) and passed to registerLocalpush.
	 */
	public static C2SModuleError Register(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
		if (args == null) 
			args = new C2SModuleArgument();

		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument args, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushRegister, args, error);
				}
			};
		}		
		
		if (args.getObject("pushId") == null)
			return new C2SModuleError("pushId is missing", C2SModuleError.Code.InvalidArg);

		if (args.getObject("after") == null)
			return new C2SModuleError("after is missing", C2SModuleError.Code.InvalidArg);
		
		int pushId = args.getInteger("pushId");
		long after = args.getLong("after");
		String title = args.getString("title");
		String msg = args.getString("message");
		String sound = args.getString("sound");
		String bigmsg = args.getString("bigMessage");
		String ticker = args.getString("ticker");
		String type = args.getString("type");
		String icon = args.getString("icon");
		String active = args.getString("active");
		String broadcastAction = args.getString("broadcastAction");
		int buckettype = args.getInteger("bucketType");
		int bucketsize = args.getInteger("bucketSize");
		String bigpicture = args.getString("bigPicture");
		int iconColor = args.getInteger("iconColor");

		final C2SModuleCompletionHandler handlerForCompletion = handler;
		final C2SModuleArgument argForCompletion = args;

		Bundle bundle = new Bundle();
		bundle.putInt("noticeID", pushId);
		bundle.putString("title", title);
		bundle.putString("msg", msg);
		bundle.putString("bigmsg", bigmsg);
		bundle.putString("ticker", ticker);
		bundle.putString("type", type);
		bundle.putString("icon", icon);
		bundle.putString("sound", sound);
		bundle.putString("active", active);
		bundle.putLong("after", after);
		bundle.putString("broadcastAction", broadcastAction);
		bundle.putInt("buckettype", buckettype);
		bundle.putInt("bucketsize", bucketsize);
		bundle.putString("bigpicture", bigpicture);
		JSONObject json = new JSONObject();
		// The top byte of iconColor is dropped and the rest is split into red, green and blue, so
		// 0xFF336699 gives r=51, g=102 and b=153. These are stored as a JSON string under
		// icon_color.
		int r = (iconColor & 0x00FF0000) >> 16; 
        int g = (iconColor & 0x0000FF00) >> 8;		
        int b = iconColor & 0x000000FF;
        // The catch covers the checked JSONException that JSONObject.put declares.
        try {
            json.put("r", r);
            json.put("g", g);
            json.put("b", b);
        }catch (Exception e) {
            e.printStackTrace();
        }		
		bundle.putString("icon_color", json.toString());
		push.libPush.registerLocalpush(bundle);
		
		// The handler receives the caller's args, not the Bundle.
		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	handlerForCompletion.onComplete(argForCompletion, null);          	
            }
        });		
		
		return new C2SModuleError();
	}
	
	/**
	 * Parses as in Description; an empty or null string reaches the pushId check and returns
	 * InvalidArg.
	 */
	public static C2SModuleError Register(String json) {
		C2SModuleArgument args = null;
		
		if ((json != null) && !(json.isEmpty())) {		
			try {
				args = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Register(args, null);
	}	

	public static C2SModuleError Register(String json, C2SModuleCompletionHandler handler) {
		C2SModuleArgument args = null;
		
		if ((json != null) && !(json.isEmpty())) {		
			try {
				args = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Register(args, handler);
	}
	
	
	public static C2SModuleError Unregister(C2SModuleArgument args) {
		return Unregister(args, null);
	}	
	
	/**
	 * Cancels one or several local notifications. pushId may be a single Integer, Double or
	 * numeric String, or an array of numbers, and the handler gets the cancelled IDs back under
	 * pushId.
	 */
	public static C2SModuleError Unregister(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
		if (args == null)
			args = new C2SModuleArgument();

		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument args, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushUnregister, args, error);
				}
			};
		}		
		
		Object obj = null;
		Object[] objList = null;

		// pushId is read twice, once as a plain object and once cast to Object[]. A non-array
		// value makes the cast throw, which leaves objList null so the single-value branches below
		// decide.
		try {
			obj = args.getObject("pushId");
		} catch (ClassCastException e) {
			Log.d("Push", "Unregister pushId parse fail.");
		}
		
		int objListLength = 0;
		try {
			objList = (Object[]) args.getObject("pushId");
			objListLength = ((objList != null) ? objList.length : 0);
		} catch (ClassCastException e) {
			Log.d("Push", "Unregister pushIdList parse fail.");
		}
		
		// A missing key leaves both reads null.
		if ((obj == null) && (objList == null))
			return new C2SModuleError("idList is missing", C2SModuleError.Code.InvalidArg);
		
		// Arrays with at least one element take this branch before the single-value checks. An
		// empty array has length 0 and matches none of the single types, so it ends in idList type
		// is invalid.
		if (objListLength > 0) {
			if (objList instanceof Object[]) {
				for (Object item : objList) {
					// The mixed conditional promotes to double and the cast truncates, so 3.9
					// cancels ID 3. An element of any other type, such as Long, throws
					// ClassCastException.
					int pushId = (int)(item instanceof Double ? ((Double)item) :
									(item instanceof Float ? ((Float)item) : (Integer)item));
									
					push.libPush.unRegisterLocalpush(pushId);		
				}
				
				final Object[] tmpObjList = objList;
				final C2SModuleCompletionHandler handlerForCompletion = handler;
				
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	// The IDs are converted again for the reply with intValue, which truncates
		            	// the same way, so the handler sees the IDs that were cancelled.
		            	ArrayList<Integer> entries = new ArrayList<Integer>();
		    			for (Object tmp : tmpObjList) {
		    				entries.add(tmp instanceof Double ? ((Double)tmp).intValue() :
		    						(tmp instanceof Float ? ((Float)tmp).intValue() : ((Integer)tmp)));
		    			}
		    			
		    			C2SModuleArgument args = new C2SModuleArgument();
		    			args.put("pushId", entries);	            	
		            	handlerForCompletion.onComplete(args, null);          	
		            }
		        });					
				
			} else {
				return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
			}	
			
		} else if (obj instanceof Integer) {
			// Integer IDs are cancelled directly and echoed back as a one-element array.
			push.libPush.unRegisterLocalpush((Integer)obj);
			
			final Object tmpObj = obj;
			final C2SModuleCompletionHandler handlerForCompletion = handler;
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	C2SModuleArgument args = new C2SModuleArgument();
	    			args.put("pushId", new Object[] {(Integer)tmpObj});	            	
	            	handlerForCompletion.onComplete(args, null);          	
	            }
	        });				
			
		} else if (obj instanceof Double) {
			// A Double such as 7.0 is truncated to 7 before cancelling and in the reply.
			push.libPush.unRegisterLocalpush(((Double)obj).intValue());		
			
			final Object tmpObj = obj;
			final C2SModuleCompletionHandler handlerForCompletion = handler;
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	C2SModuleArgument args = new C2SModuleArgument();
	    			args.put("pushId", new Object[] {((Double)tmpObj).intValue()});	            	
	            	handlerForCompletion.onComplete(args, null);          	
	            }
	        });			

		} else if (obj instanceof String) {
			// The String must parse as a decimal int, so "12" cancels 12. A non-numeric string
			// makes parseInt throw NumberFormatException out of this method before any handler is
			// posted.
			push.libPush.unRegisterLocalpush(Integer.parseInt(((String)obj)));

			final Object tmpObj = obj;
			final C2SModuleCompletionHandler handlerForCompletion = handler;
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	C2SModuleArgument args = new C2SModuleArgument();
	    			args.put("pushId", new Object[] {Integer.parseInt(((String)tmpObj))});	            	
	            	handlerForCompletion.onComplete(args, null);          	
	            }
	        });				
			
		} else {
			return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
		}
		
		return new C2SModuleError();
	}
	
	public static C2SModuleError Unregister(String json) {
		C2SModuleArgument args = null;
		
		if ((json != null) && !(json.isEmpty())) {		
			try {
				args = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Unregister(args, null);
	}	

	public static C2SModuleError Unregister(String json, C2SModuleCompletionHandler handler) {
		C2SModuleArgument args = null;
		
		if ((json != null) && !(json.isEmpty())) {		
			try {
				args = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Unregister(args, handler);
	}	

	
	
    /**
     * Callback registered by initialize. Both receive methods are empty, so incoming remote and
     * local pushes produce no module result.
     */
    private class FnPushCallback implements PushCallback {
		@Override
		public void onReceivedGCMPush(int pushId, int pushStatusCode) {
   
		}

	    @Override
	    public void onReceivedLocalPush(int pushId, int pushStatusCode) {
	    
	    }
	}
}
