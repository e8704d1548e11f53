/*
 * Stand-in for the native crash reporter (libnative.so, HockeyApp's NDK handler around Breakpad),
 * loaded by com.torsavio.hockeyappNDK.HockeyappNDKHandler. This one installs no crash handler: it
 * only keeps the package name that the reports would be filed under.
 */
#include <jni.h>
#include <string.h>

static char package_name[256];

JNIEXPORT void JNICALL Java_com_torsavio_hockeyappNDK_HockeyappNDKHandler_setUpBreakpad(JNIEnv *env, jclass cls, jstring packageName)
{
	const char *name = (*env)->GetStringUTFChars(env, packageName, NULL);
	strncpy(package_name, name, sizeof(package_name) - 1);
	(*env)->ReleaseStringUTFChars(env, packageName, name);
}
