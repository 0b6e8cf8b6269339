/*
 * Stand-in for the game engine's native library pisdlib: every native method the Java side
 * declares, done plainly. Calls and results that cross into the engine are printed to the log
 * (tag pisdlib), as a native library prints on Android; where the Java side needs an answer, a
 * plain one is given (the library loads with any multisampling, pauses happen in the foreground,
 * the main loop returns at once). As the engine does, it starts the SDK's bridge once it is loaded.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int main_loop_calls = 0;
static int frames_rendered = 0;

static void print_jstring(JNIEnv *env, FILE *out, jstring s)
{
	if (s == NULL) { fputs("null", out); return; }
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL) { fputs("?", out); return; }
	fputc('"', out);
	fputs(chars, out);
	fputc('"', out);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Prints the Java value of an object: its toString, or its elements for an Object[]. */
static void print_jobject(JNIEnv *env, FILE *out, jobject o)
{
	if (o == NULL) { fputs("null", out); return; }
	jclass object_array = (*env)->FindClass(env, "[Ljava/lang/Object;");
	jstring text;
	if (object_array != NULL && (*env)->IsInstanceOf(env, o, object_array)) {
		jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
		jmethodID deep = (*env)->GetStaticMethodID(env, arrays, "deepToString", "([Ljava/lang/Object;)Ljava/lang/String;");
		text = (jstring)(*env)->CallStaticObjectMethod(env, arrays, deep, o);
	} else {
		jclass string_class = (*env)->FindClass(env, "java/lang/String");
		jmethodID value_of = (*env)->GetStaticMethodID(env, string_class, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
		text = (jstring)(*env)->CallStaticObjectMethod(env, string_class, value_of, o);
	}
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); fputs("?", out); return; }
	if (text == NULL) { fputs("null", out); return; }
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	if (chars != NULL) { fputs(chars, out); (*env)->ReleaseStringUTFChars(env, text, chars); }
}

/* Prints one line to the log, through android.util.Log.i. Format: %d int, %l long (jlong),
 * %S jstring, %O jobject; any other character is printed as is. */
static void say(JNIEnv *env, const char *fmt, ...)
{
	char *line = NULL;
	size_t length = 0;
	FILE *out = open_memstream(&line, &length);
	if (out == NULL) return;
	va_list args;
	va_start(args, fmt);
	for (const char *p = fmt; *p; p++) {
		if (*p != '%' || p[1] == 0) { fputc(*p, out); continue; }
		switch (*++p) {
			case 'd': fprintf(out, "%d", va_arg(args, int)); break;
			case 'l': fprintf(out, "%lld", (long long) va_arg(args, jlong)); break;
			case 'S': print_jstring(env, out, va_arg(args, jstring)); break;
			case 'O': print_jobject(env, out, va_arg(args, jobject)); break;
			default: fputc(*p, out); break;
		}
	}
	va_end(args);
	fclose(out);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "pisdlib"), (*env)->NewStringUTF(env, line));
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	free(line);
}

/* ---- uk.co.welbenor.java.PISDVIEW ---- */

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDDrawDownloadSplash(JNIEnv *env, jobject view)
{
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDInitialise(JNIEnv *env, jobject view, jstring app_data_path, jstring ext_sd_path, jstring data_path, jstring patch_path, jstring manufacturer, jstring model, jstring device_name, jstring locale_code)
{
	say(env, "PISDInitialise(app_data=%S, ext_sd=%S, data=%S, patch=%S, %S %S, device=%S, locale=%S)",
		app_data_path, ext_sd_path, data_path, patch_path, manufacturer, model, device_name, locale_code);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDJoystick(JNIEnv *env, jobject view, jint index, jint dx, jint dy)
{
	say(env, "PISDJoystick(%d, %d, %d)", index, dx, dy);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDKeyEvent(JNIEnv *env, jobject view, jint key_code, jint char_code, jint pressed)
{
	say(env, "PISDKeyEvent(key=%d, char=%d, pressed=%d)", key_code, char_code, pressed);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDKeyboardBuffer(JNIEnv *env, jobject view, jstring buffer)
{
	say(env, "PISDKeyboardBuffer(%S)", buffer);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDKeyboardHeight(JNIEnv *env, jobject view, jint keyboard_height, jint display_height)
{
	say(env, "PISDKeyboardHeight(%d, %d)", keyboard_height, display_height);
}

/* The game's configuration, as the engine hands it to C2SModuleSocial.Initialize: its app id, the
 * sandbox zone and the SDK modules it uses. */
static const char game_configuration[] =
	"{\"appId\":\"com.daldavel.ootpbbgo24.android.google.global.normal\",\"useSandbox\":true,"
	"\"Sns\":{},\"InappV4\":{},\"Push\":{},\"HivePromotion\":{},\"Tracking\":{}}";

/* The engine's result delegate: its address is the pointer that the bridge's results come back with. */
static int result_delegate;

static jobject make(JNIEnv *env, const char *class_name, const char *signature, ...)
{
	jclass cls = (*env)->FindClass(env, class_name);
	if (cls == NULL) return NULL;
	va_list args;
	va_start(args, signature);
	jobject o = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", signature), args);
	va_end(args);
	return o;
}

/* Whether the engine starts the SDK: it does unless the system property pisdlib.sdk is "off", for a
 * game that calls the SDK's Kotlin API itself. The SDK serves one of the two: once the bridge has
 * initialized Auth v1, AuthV4's setup is turned away. */
static int starts_sdk(JNIEnv *env)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system,
		(*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "pisdlib.sdk"));
	if (value == NULL) return 1;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	int on = chars == NULL || strcmp(chars, "off") != 0;
	if (chars != NULL) (*env)->ReleaseStringUTFChars(env, value, chars);
	return on;
}

/* The engine's part of the SDK's start, done once its library is loaded: the bridge gets the
 * activity, the engine's result delegate and the game's configuration; the JNI libraries get the
 * engine's view. A Java exception stops it and goes on to the view. */
static void start_sdk(JNIEnv *env, jobject view, jobject activity)
{
	const char *with_view = "(Landroid/app/Activity;Lcom/daldavel/module/view/SurfaceViewWrapper;)V";
	jclass social = (*env)->FindClass(env, "com/daldavel/module/C2SModuleSocial");
	if (social == NULL) return;
	(*env)->CallStaticVoidMethod(env, social, (*env)->GetStaticMethodID(env, social, "SetMainActivity", "(Landroid/app/Activity;)V"), activity);
	jobject delegate = make(env, "com/daldavel/module/C2SModuleResultDelegateJNI", "(J)V", (jlong)(intptr_t)&result_delegate);
	if ((*env)->ExceptionCheck(env)) return;
	(*env)->CallStaticVoidMethod(env, social, (*env)->GetStaticMethodID(env, social, "SetCommonResultDelegate", "(Lcom/daldavel/module/C2SModuleResultDelegate;)V"), delegate);
	jstring configuration = (*env)->NewStringUTF(env, game_configuration);
	jobject error = (*env)->CallStaticObjectMethod(env, social, (*env)->GetStaticMethodID(env, social, "Initialize", "(Ljava/lang/String;)Lcom/daldavel/module/C2SModuleError;"), configuration);
	if ((*env)->ExceptionCheck(env)) return;
	jclass error_class = (*env)->GetObjectClass(env, error);
	say(env, "C2SModuleSocial.Initialize(%S) -> %O", configuration,
		(*env)->CallObjectMethod(env, error, (*env)->GetMethodID(env, error_class, "getCode", "()Lcom/daldavel/module/C2SModuleError$Code;")));

	jobject wrapper = make(env, "com/daldavel/module/view/SurfaceViewWrapper", "(Landroid/opengl/GLSurfaceView;)V", view);
	if ((*env)->ExceptionCheck(env)) return;
	make(env, "com/daldavel/module/activeuser/ActiveUser", with_view, activity, wrapper);
	if ((*env)->ExceptionCheck(env)) return;
	make(env, "com/daldavel/module/inappv4/InAppV4", "(Lcom/daldavel/module/view/SurfaceViewWrapper;)V", wrapper);
	if ((*env)->ExceptionCheck(env)) return;
	make(env, "com/daldavel/module/hivepromotion/PromotionJNI", with_view, activity, wrapper);
	if ((*env)->ExceptionCheck(env)) return;
	make(env, "com/daldavel/module/mercury/Mercury", with_view, activity, wrapper);
	if ((*env)->ExceptionCheck(env)) return;
	jclass push_class = (*env)->FindClass(env, "com/daldavel/module/push/Push");
	if (push_class == NULL) return;
	jobject push = (*env)->CallStaticObjectMethod(env, push_class, (*env)->GetStaticMethodID(env, push_class, "getInstance", "(Landroid/content/Context;)Lcom/daldavel/module/push/Push;"), activity);
	if ((*env)->ExceptionCheck(env)) return;
	(*env)->CallVoidMethod(env, push, (*env)->GetMethodID(env, push_class, "setUseCLibrary", "(Lcom/daldavel/module/view/SurfaceViewWrapper;)V"), wrapper);
}

/* -1: the engine takes any multisample count. */
JNIEXPORT jint JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDLibLoaded(JNIEnv *env, jobject view, jobject activity)
{
	say(env, "PISDLibLoaded(%O) -> -1", activity);
	if (starts_sdk(env)) start_sdk(env, view, activity);
	return -1;
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDRedrawBackBuffer(JNIEnv *env, jobject view)
{
	say(env, "PISDRedrawBackBuffer()");
}

/* Only the first frame is printed. */
JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDRenderGLFrame(JNIEnv *env, jobject view)
{
	if (frames_rendered++ == 0) say(env, "PISDRenderGLFrame() first frame");
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDResume(JNIEnv *env, jobject view, jint same_thread)
{
	say(env, "PISDResume(same_thread=%d)", same_thread);
}

/* Returns at once; only the first pass is printed. */
JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDRunMainLoop(JNIEnv *env, jobject view, jint offset)
{
	if (main_loop_calls++ == 0) say(env, "PISDRunMainLoop(offset=%d) first pass", offset);
}

/* The engine makes no sound, so the sound thread ends at once. */
JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDRunSoundThread(JNIEnv *env, jobject view, jint buffer_size)
{
	say(env, "PISDRunSoundThread(buffer_size=%d) -> no sound", buffer_size);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDSetDisplayInfo(JNIEnv *env, jobject view, jint width, jint height, jint pixel_depth, jint dpi, jint alignment, jint orientation_type)
{
	say(env, "PISDSetDisplayInfo(%dx%d, depth=%d, dpi=%d, alignment=%d, orientation=%d)", width, height, pixel_depth, dpi, alignment, orientation_type);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDTouchDown(JNIEnv *env, jobject view, jint x, jint y)
{
	say(env, "PISDTouchDown(%d, %d)", x, y);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDTouchMove(JNIEnv *env, jobject view, jint x, jint y)
{
	say(env, "PISDTouchMove(%d, %d)", x, y);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDTouchUp(JNIEnv *env, jobject view, jint x, jint y)
{
	say(env, "PISDTouchUp(%d, %d)", x, y);
}

/* 0: pausing is done in the foreground, without PISDSuspendingService. */
JNIEXPORT jint JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDUseBackgorundSave(JNIEnv *env, jobject view)
{
	say(env, "PISDUseBackgorundSave() -> 0");
	return 0;
}

/* ---- uk.co.welbenor.java.PISDSuspendingService ---- */

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDSuspendingService_PISDPause(JNIEnv *env, jclass cls, jint immediate)
{
	say(env, "PISDPause(immediate=%d)", immediate);
}

/* ---- com.daldavel.module.C2SModuleResultDelegateJNI ---- */

JNIEXPORT void JNICALL Java_com_daldavel_module_C2SModuleResultDelegateJNI_JNIResultDelegate(JNIEnv *env, jclass cls, jlong ptr, jint api, jstring data, jint error_code, jstring error_message)
{
	say(env, "C2SModuleResult(delegate=%l, api=%d, data=%S, errorCode=%d, errorMessage=%S)", ptr, api, data, error_code, error_message);
}

/* ---- com.daldavel.module.activeuser.ActiveUser ---- */

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniInitialize(JNIEnv *env, jobject self, jobject user_agree_manager)
{
	say(env, "ActiveUser.jniInitialize(%O)", user_agree_manager);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniUninitialize(JNIEnv *env, jobject self)
{
	say(env, "ActiveUser.jniUninitialize()");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniUserAgreeNotifier(JNIEnv *env, jobject self, jlong pointer, jint callback_msg)
{
	say(env, "ActiveUser.userAgree(notifier=%l, result=%d)", pointer, callback_msg);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniNoticeShowPopupNotifier(JNIEnv *env, jobject self, jlong pointer, jint data)
{
	say(env, "ActiveUser.noticeShowPopup(notifier=%l, state=%d)", pointer, data);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniNoticePopupNotifier(JNIEnv *env, jobject self, jlong pointer, jint data, jstring notice_popup)
{
	say(env, "ActiveUser.noticePopupInfo(notifier=%l, show=%d, data=%S)", pointer, data, notice_popup);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniPermissionViewDataNotifier(JNIEnv *env, jobject self, jlong pointer, jstring data)
{
	say(env, "ActiveUser.permissionViewData(notifier=%l, data=%S)", pointer, data);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniRequestUserPermissionsNotifier(JNIEnv *env, jobject self, jlong pointer, jint data, jstring granted, jstring denied)
{
	say(env, "ActiveUser.requestUserPermissions(notifier=%l, state=%d, granted=%S, denied=%S)", pointer, data, granted, denied);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniActiveUserNotifier(JNIEnv *env, jobject self, jlong pointer, jint data)
{
	say(env, "ActiveUser.activeUser(notifier=%l, result=%d)", pointer, data);
}

/* ---- com.daldavel.module.push.Push ---- */

JNIEXPORT void JNICALL Java_com_daldavel_module_push_Push_jniPushInitialize(JNIEnv *env, jclass cls, jobject listener)
{
	say(env, "Push.jniPushInitialize(%O)", listener);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_push_Push_jniPushUninitialize(JNIEnv *env, jclass cls)
{
	say(env, "Push.jniPushUninitialize()");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_push_Push_jniPushCallback(JNIEnv *env, jclass cls, jlong callback_ref, jint mode, jint notification, jint remain)
{
	say(env, "Push.received(callback=%l, mode=%d, push=%d, remain=%d)", callback_ref, mode, notification, remain);
}

/* ---- com.daldavel.module.hivepromotion.PromotionJNI ---- */

JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_nativeHivePromotionInitialize(JNIEnv *env, jclass cls, jobject promotion)
{
	say(env, "HivePromotion.initialize(%O)", promotion);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_nativeHivePromotionViewCallback(JNIEnv *env, jclass cls, jint error_code, jint callback_type)
{
	say(env, "HivePromotion.view(errorCode=%d, result=%d)", error_code, callback_type);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_nativeHivePromotionInfoCallback(JNIEnv *env, jclass cls, jint error_code, jstring info)
{
	say(env, "HivePromotion.viewInfo(errorCode=%d, data=%S)", error_code, info);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_nativeHivePromotionBadgeCallback(JNIEnv *env, jclass cls, jint error_code, jstring result)
{
	say(env, "HivePromotion.badge(errorCode=%d, data=%S)", error_code, result);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_nativeHivePromotionUAShareCallback(JNIEnv *env, jclass cls, jint error_code)
{
	say(env, "HivePromotion.uaShare(errorCode=%d)", error_code);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_nativeHivePromotionUAAppInvitationDataCallback(JNIEnv *env, jclass cls, jint error_code, jstring result)
{
	say(env, "HivePromotion.appInvitationData(errorCode=%d, data=%S)", error_code, result);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_nativeHivePromotionBannerInfoCallback(JNIEnv *env, jclass cls, jint error_code, jstring result)
{
	say(env, "HivePromotion.bannerInfo(errorCode=%d, data=%S)", error_code, result);
}

/* ---- com.daldavel.module.inappv4.InAppV4 ---- */

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_jniInAppV4Initialize(JNIEnv *env, jclass cls, jobject in_app)
{
	say(env, "InAppV4.initialize(%O)", in_app);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csMarketListCB(JNIEnv *env, jclass cls, jlong cb, jint error_code, jint response_code, jstring error_message, jobject market_list)
{
	say(env, "InAppV4.marketList(cb=%l, errorCode=%d, responseCode=%d, message=%S, markets=%O)", cb, error_code, response_code, error_message, market_list);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csGetBalanceInfoCB(JNIEnv *env, jclass cls, jlong cb, jint error_code, jint response_code, jstring error_message, jint coins)
{
	say(env, "InAppV4.balance(cb=%l, errorCode=%d, responseCode=%d, message=%S, coins=%d)", cb, error_code, response_code, error_message, coins);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csPurchaseCB(JNIEnv *env, jclass cls, jlong cb, jint error_code, jint response_code, jstring error_message, jobject receipt)
{
	say(env, "InAppV4.purchase(cb=%l, errorCode=%d, responseCode=%d, message=%S, receipt=%O)", cb, error_code, response_code, error_message, receipt);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csRestoreCB(JNIEnv *env, jclass cls, jlong cb, jint error_code, jint response_code, jstring error_message, jobject receipt_list)
{
	say(env, "InAppV4.restore(cb=%l, errorCode=%d, responseCode=%d, message=%S, receipts=%O)", cb, error_code, response_code, error_message, receipt_list);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csGetProductInfoCB(JNIEnv *env, jclass cls, jlong cb, jint error_code, jint response_code, jstring error_message, jobject product_info)
{
	say(env, "InAppV4.productInfo(cb=%l, errorCode=%d, responseCode=%d, message=%S, products=%O)", cb, error_code, response_code, error_message, product_info);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csTransactionFinishCB(JNIEnv *env, jclass cls, jlong cb, jint error_code, jint response_code, jstring error_message, jstring request_pid)
{
	say(env, "InAppV4.transactionFinish(cb=%l, errorCode=%d, responseCode=%d, message=%S, pid=%S)", cb, error_code, response_code, error_message, request_pid);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csCheckPromotePurchaseCB(JNIEnv *env, jclass cls, jlong cb, jint error_code, jint response_code, jstring error_message, jstring market_pid)
{
	say(env, "InAppV4.promotePurchase(cb=%l, errorCode=%d, responseCode=%d, message=%S, pid=%S)", cb, error_code, response_code, error_message, market_pid);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csIapV4LifecycleCB(JNIEnv *env, jclass cls, jlong cb, jint response_code, jstring uri)
{
	say(env, "InAppV4.lifecycle(cb=%l, responseCode=%d, uri=%S)", cb, response_code, uri);
}

/* ---- com.daldavel.module.mercury.Mercury ---- */

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_nativeMercuryInitialize(JNIEnv *env, jobject self)
{
	say(env, "Mercury.initialize()");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_nativeMercuryCallBack(JNIEnv *env, jobject self, jlong result_code)
{
	say(env, "Mercury.callBack(result=%l)", result_code);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_nativeMercuryCallBackWithData(JNIEnv *env, jobject self, jint result_code, jstring data)
{
	say(env, "Mercury.callBackWithData(result=%d, data=%S)", result_code, data);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_jniRequestGetBannerInfoNotifier(JNIEnv *env, jobject self, jlong cb, jint result_code, jstring data)
{
	say(env, "Mercury.bannerInfo(cb=%l, result=%d, data=%S)", cb, result_code, data);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_jniRequestUAInfoNotifier(JNIEnv *env, jobject self, jlong cb, jint result_code, jstring data)
{
	say(env, "Mercury.uaInfo(cb=%l, result=%d, data=%S)", cb, result_code, data);
}
