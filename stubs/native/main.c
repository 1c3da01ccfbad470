/*
 * Stand-in for the camera's video stream library "main" (the RTSP client behind com.tortador.mr100.jni.Live555Handler).
 * Plain: init() starts a session on a native thread that reports through the static Java callback playResult(0);
 * it receives no video, so onJniFrame is never called, and takePictrue has no current frame to write (returns -1,
 * the caller then deletes the file). recordStart creates the file at the given path and recordStop closes it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static JavaVM *vm;
static jclass handler;
static volatile int playing;
static FILE *record;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    (void) reserved;
    vm = javaVm;
    return JNI_VERSION_1_6;
}

static void *session(void *arg) {
    JNIEnv *env;
    (void) arg;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    (*env)->CallStaticVoidMethod(env, handler, (*env)->GetStaticMethodID(env, handler, "playResult", "(I)V"), 0);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_tortador_mr100_jni_Live555Handler_init(JNIEnv *env, jclass cls) {
    pthread_t thread;
    if (handler == NULL)
        handler = (*env)->NewGlobalRef(env, cls);
    playing = 1;
    if (pthread_create(&thread, NULL, session, NULL) != 0)
        return -1;
    pthread_detach(thread);
    return 0;
}

JNIEXPORT void JNICALL Java_com_tortador_mr100_jni_Live555Handler_shutDown(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    playing = 0;
}

JNIEXPORT jboolean JNICALL Java_com_tortador_mr100_jni_Live555Handler_recording(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return record != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_tortador_mr100_jni_Live555Handler_recordStart(JNIEnv *env, jclass cls,
        jstring path) {
    const char *name;
    (void) cls;
    if (path == NULL || record != NULL || !playing)
        return JNI_FALSE;
    name = (*env)->GetStringUTFChars(env, path, NULL);
    record = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    return record != NULL;
}

JNIEXPORT void JNICALL Java_com_tortador_mr100_jni_Live555Handler_recordStop(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    if (record != NULL) {
        fclose(record);
        record = NULL;
    }
}

JNIEXPORT jint JNICALL Java_com_tortador_mr100_jni_Live555Handler_takePictrue(JNIEnv *env, jclass cls,
        jstring path) {
    (void) env; (void) cls; (void) path;
    return -1;
}

JNIEXPORT void JNICALL Java_com_tortador_mr100_jni_Live555Handler_stopTakePictrue(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}
