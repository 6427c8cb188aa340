/*
 * Placeholder for libvosWrapperEx, the native library of the V-OS secure runtime (a device-level
 * engine and the licence verifier, not available here). VGuardManager loads it at class load; the
 * runtime's Java face is the stand-in vkey.android.vos.Vos / VosWrapper in stubs/java, so this
 * library holds only the one native the project's Java declares outside the runtime:
 * AppCompatUtil.drawingOverOtherAppsStatus, answered honestly on this host by asking
 * android.provider.Settings.canDrawOverlays(Context). A missing method throws
 * Exception("NO_SUCH_METHOD"), a failing call Exception("METHOD_EXECUTION_ERROR"), as the caller expects.
 */
#include <jni.h>

static jboolean fail(JNIEnv *env, const char *message)
{
    jclass exception;

    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    exception = (*env)->FindClass(env, "java/lang/Exception");
    if (exception != NULL)
        (*env)->ThrowNew(env, exception, message);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_caldefen_android_internal_vguard_util_AppCompatUtil_drawingOverOtherAppsStatus(JNIEnv *env, jobject self,
                                                                                         jobject context)
{
    jclass settings;
    jmethodID canDrawOverlays;
    jboolean permitted;

    settings = (*env)->FindClass(env, "android/provider/Settings");
    if (settings == NULL)
        return fail(env, "NO_SUCH_METHOD");
    canDrawOverlays = (*env)->GetStaticMethodID(env, settings, "canDrawOverlays", "(Landroid/content/Context;)Z");
    if (canDrawOverlays == NULL)
        return fail(env, "NO_SUCH_METHOD");
    permitted = (*env)->CallStaticBooleanMethod(env, settings, canDrawOverlays, context);
    if ((*env)->ExceptionCheck(env))
        return fail(env, "METHOD_EXECUTION_ERROR");
    return permitted;
}
