/*
 * Stand-in for the game's native library "seq" (libseq.so), loaded by com.calsanor.env, which
 * reads the game's assets through the AssetManager handed to it. This one only holds that
 * manager as a JNI global reference from load to unload.
 */
#include <jni.h>

static jobject asset_manager = NULL;

JNIEXPORT void JNICALL Java_com_calsanor_env_onLoadAssetManager(JNIEnv *env, jclass cls, jobject manager)
{
	asset_manager = (*env)->NewGlobalRef(env, manager);
}

JNIEXPORT void JNICALL Java_com_calsanor_env_onUnloadAssetManager(JNIEnv *env, jclass cls)
{
	(*env)->DeleteGlobalRef(env, asset_manager);
	asset_manager = NULL;
}
