/*
 * Stand-in for the camera's video stream library "main" (the RTSP client behind com.tortador.mr100.jni.Live555Handler).
 * Plain: init() starts a session on a native thread that reports through the static Java callback playResult(0),
 * then, until shutDown() or the next init(), hands the app a plain H.264 stream of a fixed blank picture through
 * onJniFrame, one NAL unit a call without its start code, about 25 a second: SPS and PPS (the ones the app's own
 * VideoDecoder uses), then a key frame (IDR) once a second and other (P) frames between. Each slice is only its
 * NAL header and a few fixed bytes, no coded picture: the phone's decoder under Robolectric does not decode.
 * takePictrue writes a small JPEG of the blank picture (64x36, black) at the given path while a session plays;
 * recordStart creates the file at the given path, the frames handed on meanwhile go into it (with start codes),
 * and recordStop closes it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

static JavaVM *vm;
static jclass handler;
static volatile int playing;
static volatile int session_id;
static FILE *record;
static pthread_mutex_t record_lock = PTHREAD_MUTEX_INITIALIZER;

static const unsigned char sps[] = {0x67, 0x4d, 0x00, 0x1f, 0xe5, 0x40, 0x28, 0x02, 0xd8, 0x80};
static const unsigned char pps[] = {0x68, 0xee, 0x31, 0x12};
static const unsigned char idr[] = {0x65, 0x88, 0x80, 0x40};
static const unsigned char p_slice[] = {0x41, 0x9a, 0x02, 0x04};
static const unsigned char start_code[] = {0x00, 0x00, 0x00, 0x01};

/* The blank picture, 64x36 black, as a baseline JPEG. */
static const unsigned char blank_jpeg[] = {
    0xff, 0xd8, 0xff, 0xe0, 0x00, 0x10, 0x4a, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02, 0x00, 0x00, 0x01,
    0x00, 0x01, 0x00, 0x00, 0xff, 0xdb, 0x00, 0x43, 0x00, 0x08, 0x06, 0x06, 0x07, 0x06, 0x05, 0x08,
    0x07, 0x07, 0x07, 0x09, 0x09, 0x08, 0x0a, 0x0c, 0x14, 0x0d, 0x0c, 0x0b, 0x0b, 0x0c, 0x19, 0x12,
    0x13, 0x0f, 0x14, 0x1d, 0x1a, 0x1f, 0x1e, 0x1d, 0x1a, 0x1c, 0x1c, 0x20, 0x24, 0x2e, 0x27, 0x20,
    0x22, 0x2c, 0x23, 0x1c, 0x1c, 0x28, 0x37, 0x29, 0x2c, 0x30, 0x31, 0x34, 0x34, 0x34, 0x1f, 0x27,
    0x39, 0x3d, 0x38, 0x32, 0x3c, 0x2e, 0x33, 0x34, 0x32, 0xff, 0xc0, 0x00, 0x0b, 0x08, 0x00, 0x24,
    0x00, 0x40, 0x01, 0x01, 0x11, 0x00, 0xff, 0xc4, 0x00, 0x1f, 0x00, 0x00, 0x01, 0x05, 0x01, 0x01,
    0x01, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04,
    0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0xff, 0xc4, 0x00, 0xb5, 0x10, 0x00, 0x02, 0x01, 0x03,
    0x03, 0x02, 0x04, 0x03, 0x05, 0x05, 0x04, 0x04, 0x00, 0x00, 0x01, 0x7d, 0x01, 0x02, 0x03, 0x00,
    0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32,
    0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72,
    0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35,
    0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55,
    0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75,
    0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94,
    0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2,
    0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9,
    0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6,
    0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa, 0xff, 0xda,
    0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3f, 0x00, 0xf9, 0xfe, 0x8a, 0x28, 0xa2, 0x8a, 0x28, 0xa2,
    0x8a, 0x28, 0xa2, 0x8a, 0x28, 0xa2, 0x8a, 0x28, 0xa2, 0x8a, 0x28, 0xa2, 0x8a, 0x28, 0xa2, 0x8a,
    0x28, 0xa2, 0x8a, 0x28, 0xa2, 0x8a, 0x28, 0xaf, 0xff, 0xd9,
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    (void) reserved;
    vm = javaVm;
    return JNI_VERSION_1_6;
}

/* Hands one NAL unit to Live555Handler.onJniFrame and into the recording, if one is open. */
static void hand_on(JNIEnv *env, jmethodID on_frame, const unsigned char *nal, jsize length) {
    jbyteArray frame = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, frame, 0, length, (const jbyte *) nal);
    (*env)->CallStaticVoidMethod(env, handler, on_frame, frame);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, frame);
    pthread_mutex_lock(&record_lock);
    if (record != NULL) {
        fwrite(start_code, 1, sizeof start_code, record);
        fwrite(nal, 1, (size_t) length, record);
    }
    pthread_mutex_unlock(&record_lock);
}

static void *session(void *arg) {
    JNIEnv *env;
    jmethodID on_frame;
    int id = (int) (long) arg, n;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    (*env)->CallStaticVoidMethod(env, handler, (*env)->GetStaticMethodID(env, handler, "playResult", "(I)V"), 0);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    on_frame = (*env)->GetStaticMethodID(env, handler, "onJniFrame", "([B)V");
    hand_on(env, on_frame, sps, sizeof sps);
    hand_on(env, on_frame, pps, sizeof pps);
    for (n = 0; playing && id == session_id; n++) {
        if (n % 25 == 0)
            hand_on(env, on_frame, idr, sizeof idr);
        else
            hand_on(env, on_frame, p_slice, sizeof p_slice);
        usleep(40000);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_tortador_mr100_jni_Live555Handler_init(JNIEnv *env, jclass cls) {
    pthread_t thread;
    if (handler == NULL)
        handler = (*env)->NewGlobalRef(env, cls);
    playing = 1;
    if (pthread_create(&thread, NULL, session, (void *) (long) ++session_id) != 0)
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
    pthread_mutex_lock(&record_lock);
    record = fopen(name, "wb");
    pthread_mutex_unlock(&record_lock);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return record != NULL;
}

JNIEXPORT void JNICALL Java_com_tortador_mr100_jni_Live555Handler_recordStop(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&record_lock);
    if (record != NULL) {
        fclose(record);
        record = NULL;
    }
    pthread_mutex_unlock(&record_lock);
}

JNIEXPORT jint JNICALL Java_com_tortador_mr100_jni_Live555Handler_takePictrue(JNIEnv *env, jclass cls,
        jstring path) {
    const char *name;
    FILE *picture;
    size_t written = 0;
    (void) cls;
    if (path == NULL || !playing)
        return -1;
    name = (*env)->GetStringUTFChars(env, path, NULL);
    picture = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (picture == NULL)
        return -1;
    written = fwrite(blank_jpeg, 1, sizeof blank_jpeg, picture);
    return fclose(picture) == 0 && written == sizeof blank_jpeg ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_tortador_mr100_jni_Live555Handler_stopTakePictrue(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}
