/*
 * Forwards module results to native code. Each result's data is serialized to JSON with the shared
 * gson and passed, with the API ordinal and the error's code and message, to a native function
 * along with the pointer given at construction.
 */
package com.daldavel.module;

public class C2SModuleResultDelegateJNI implements C2SModuleResultDelegate {

	private long pointer;
	
	public C2SModuleResultDelegateJNI(long ptr) {
		pointer = ptr;
	}
	
	private static native void JNIResultDelegate(long ptr, int api, String data, int errorCode, String errorMessage);
	
	@Override
	public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument data, C2SModuleError error) {
		String json = null;
		try {
			json = C2SModule.gson.toJson(data);
		} catch (Exception e) {}
		
		// A null error is sent as code 0 with a null message.
		int errorCode = 0;
		String errorMessage = null;		
		if (error != null) {
			errorCode = error.getCode().getValue();
			errorMessage = error.getMessage();
		}
		
		JNIResultDelegate(pointer, api.ordinal(), json, errorCode, errorMessage);
	}

}
