/*
 * Stand-in for the game's native library "talralin" (libtalralin.so), loaded by com.talralin.env,
 * which works with the Android Context handed to it. This one only holds that Context as a JNI
 * global reference from open to close.
 */
#include <jni.h>

static jobject context = NULL;

JNIEXPORT void JNICALL Java_com_talralin_env_onOpenNative(JNIEnv *env, jclass cls, jobject iContext)
{
	context = (*env)->NewGlobalRef(env, iContext);
}

JNIEXPORT void JNICALL Java_com_talralin_env_onCloseNative(JNIEnv *env, jclass cls)
{
	(*env)->DeleteGlobalRef(env, context);
	context = NULL;
}
