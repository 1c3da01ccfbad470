/*
 * control.CRC16's natives: packs the control and GPS/heading frames sent to the drone over UDP 9696 and checks
 * the 11-byte status frames it sends back, filling com.tortador.mr100.model.ResponseInfo by its field names.
 * Every frame starts with CRC16.headerByte (0xFA) and carries a CRC-16/MODBUS (init 0xFFFF, reflected poly 0xA001),
 * little-endian, over all bytes before it. The sequence counters are CRC16's public statics.
 *
 * Control (13 B): 0 header, 1 type 0x01, 2 ctrlSeq, 3 flags, 4 controlMode (throttle), 5 roll, 6 pitch, 7 yaw
 *                 (int8), 8 mode, 9 option, 10-11 CRC, 12 trailer.
 * GPS (17 B):     0 header, 1 type 0x02, 2 gpsSeq, 3-6 lat*1e7, 7-10 lng*1e7 (int32 LE), 11-12 heading or declination
 *                 (int16 LE), 13 kind (0 heading, 1 declination), 14-15 CRC, 16 trailer.
 * Status (11 B):  0 header, 1-2 batVal (uint16 LE, 1/100 V), 3 lowBat rote360 comeOn takeoff autoLand landed tempOver
 *                 currOver (bit 0..7), 4 gpsFine gpsInitOk magInitOk insInitOk baroInitOk insCalib magXYCalib magZCalib,
 *                 5 armed (bits 0-1) | gpsNum << 2, 6 calibProgress, 7 altitude, 8 distance, 9-10 CRC.
 */
#include <jni.h>
#include <stdint.h>

#define CONTROL_LEN 13
#define GPS_LEN 17
#define STATUS_LEN 11

static unsigned int crc16(const unsigned char *data, int len) {
    unsigned int crc = 0xFFFF;
    int i, b;
    for (i = 0; i < len; i++) {
        crc ^= data[i];
        for (b = 0; b < 8; b++)
            crc = (crc & 1) ? (crc >> 1) ^ 0xA001 : crc >> 1;
    }
    return crc & 0xFFFF;
}

static jbyte staticByte(JNIEnv *env, jclass cls, const char *name) {
    return (*env)->GetStaticByteField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "B"));
}

/* Returns the counter's value and advances it. */
static int nextSeq(JNIEnv *env, jclass cls, const char *name) {
    jfieldID id = (*env)->GetStaticFieldID(env, cls, name, "I");
    jint seq = (*env)->GetStaticIntField(env, cls, id);
    (*env)->SetStaticIntField(env, cls, id, seq + 1);
    return seq;
}

static jbyteArray finish(JNIEnv *env, jclass cls, unsigned char *frame, int len) {
    unsigned int crc = crc16(frame, len - 3);
    jbyteArray out;
    frame[len - 3] = crc & 0xFF;
    frame[len - 2] = crc >> 8;
    frame[len - 1] = (unsigned char) staticByte(env, cls, "trailerByte");
    out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) frame);
    return out;
}

static void putInt32(unsigned char *p, int32_t v) {
    p[0] = v & 0xFF; p[1] = (v >> 8) & 0xFF; p[2] = (v >> 16) & 0xFF; p[3] = (v >> 24) & 0xFF;
}

JNIEXPORT jbyteArray JNICALL Java_control_CRC16_getControlBytes(JNIEnv *env, jclass cls, jint flags, jint controlMode,
        jint roll, jint pitch, jint yaw, jint mode, jint option) {
    unsigned char frame[CONTROL_LEN];
    frame[0] = (unsigned char) staticByte(env, cls, "headerByte");
    frame[1] = 0x01;
    frame[2] = nextSeq(env, cls, "ctrlSeq") & 0xFF;
    frame[3] = flags & 0xFF;
    frame[4] = controlMode & 0xFF;
    frame[5] = roll & 0xFF;
    frame[6] = pitch & 0xFF;
    frame[7] = yaw & 0xFF;
    frame[8] = mode & 0xFF;
    frame[9] = option & 0xFF;
    return finish(env, cls, frame, CONTROL_LEN);
}

JNIEXPORT jbyteArray JNICALL Java_control_CRC16_getGpsBytes(JNIEnv *env, jclass cls, jdouble lat, jdouble lng,
        jshort value, jint kind) {
    unsigned char frame[GPS_LEN];
    frame[0] = (unsigned char) staticByte(env, cls, "headerByte");
    frame[1] = 0x02;
    frame[2] = nextSeq(env, cls, "gpsSeq") & 0xFF;
    putInt32(frame + 3, (int32_t) (lat * 1e7));
    putInt32(frame + 7, (int32_t) (lng * 1e7));
    frame[11] = value & 0xFF;
    frame[12] = (value >> 8) & 0xFF;
    frame[13] = kind & 0xFF;
    return finish(env, cls, frame, GPS_LEN);
}

static void setInt(JNIEnv *env, jobject obj, jclass cls, const char *name, int v) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), v);
}

static void setBool(JNIEnv *env, jobject obj, jclass cls, const char *name, int bits, int bit) {
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, name, "Z"), (bits >> bit) & 1 ? JNI_TRUE : JNI_FALSE);
}

JNIEXPORT jobject JNICALL Java_control_CRC16_getResponseByte(JNIEnv *env, jclass cls, jobject response,
        jbyteArray data, jint num) {
    unsigned char f[STATUS_LEN];
    jclass rc;
    if (response == NULL || data == NULL || num < STATUS_LEN || (*env)->GetArrayLength(env, data) < STATUS_LEN)
        return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, STATUS_LEN, (jbyte *) f);
    if (f[0] != (unsigned char) staticByte(env, cls, "headerByte")
            || crc16(f, STATUS_LEN - 2) != (unsigned int) (f[9] | f[10] << 8))
        return NULL;
    nextSeq(env, cls, "ackSeq");
    rc = (*env)->GetObjectClass(env, response);
    setInt(env, response, rc, "batVal", f[1] | f[2] << 8);
    setBool(env, response, rc, "lowBat", f[3], 0);
    setBool(env, response, rc, "rote360", f[3], 1);
    setBool(env, response, rc, "comeOn", f[3], 2);
    setBool(env, response, rc, "takeoff", f[3], 3);
    setBool(env, response, rc, "autoLand", f[3], 4);
    setBool(env, response, rc, "landed", f[3], 5);
    setBool(env, response, rc, "tempOver", f[3], 6);
    setBool(env, response, rc, "currOver", f[3], 7);
    setBool(env, response, rc, "gpsFine", f[4], 0);
    setBool(env, response, rc, "gpsInitOk", f[4], 1);
    setBool(env, response, rc, "magInitOk", f[4], 2);
    setBool(env, response, rc, "insInitOk", f[4], 3);
    setBool(env, response, rc, "baroInitOk", f[4], 4);
    setBool(env, response, rc, "insCalib", f[4], 5);
    setBool(env, response, rc, "magXYCalib", f[4], 6);
    setBool(env, response, rc, "magZCalib", f[4], 7);
    setInt(env, response, rc, "armed", f[5] & 0x03);
    setInt(env, response, rc, "gpsNum", f[5] >> 2);
    setInt(env, response, rc, "calibProgress", f[6]);
    setInt(env, response, rc, "altitude", f[7]);
    setInt(env, response, rc, "distance", f[8]);
    return response;
}

/* The sent array is a Java array that is sent again: nothing to free, left untouched. */
JNIEXPORT void JNICALL Java_control_CRC16_releaseSendedData(JNIEnv *env, jclass cls, jbyteArray data) {
    (void) env; (void) cls; (void) data;
}
