/*
 * Stand-in for the native part of IkarusProcessRestarter (libikarus_android_continuousexecution).
 * The real library watches the app's process from outside and restarts it; a JVM host has no
 * such process to watch, so this one only keeps the enabled state and answers true.
 */
#include <jni.h>
#include <string.h>

static int enabled = 0;
static char package_name[512];
static char activity_class_name[512];

static void copy_string(JNIEnv *env, jstring source, char *target, size_t size)
{
    const char *chars = (*env)->GetStringUTFChars(env, source, NULL);
    strncpy(target, chars, size - 1);
    target[size - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, source, chars);
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_continuousexecution_IkarusProcessRestarter_enableImpl(JNIEnv *env, jclass cls,
        jstring packageName, jstring activityClassName)
{
    copy_string(env, packageName, package_name, sizeof package_name);
    copy_string(env, activityClassName, activity_class_name, sizeof activity_class_name);
    enabled = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_continuousexecution_IkarusProcessRestarter_disableImpl(JNIEnv *env, jclass cls)
{
    enabled = 0;
    return JNI_TRUE;
}
