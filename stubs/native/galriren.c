/*
 * Stand-in for the game's native library "galriren" (libgalriren.so), loaded by com.galriren.env
 * after OpenAL, which plays the game's sound from its assets. This one only holds the
 * AssetManager handed to it as a JNI global reference from load to unload.
 */
#include <jni.h>

static jobject asset_manager = NULL;

JNIEXPORT void JNICALL Java_com_galriren_env_onLoadAssetManager(JNIEnv *env, jclass cls, jobject manager)
{
	asset_manager = (*env)->NewGlobalRef(env, manager);
}

JNIEXPORT void JNICALL Java_com_galriren_env_onUnloadAssetManager(JNIEnv *env, jclass cls)
{
	(*env)->DeleteGlobalRef(env, asset_manager);
	asset_manager = NULL;
}
