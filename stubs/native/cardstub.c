/*
 * Device stand-in for the reader drivers' native libraries (libWDSCard.so, libhidjni.so,
 * libSDCard.so are all built from this file). It plays a reader with a card in it: the card is
 * the text file named by the environment variable SJYKT_CARD, read afresh on every call:
 * '#' comments, a line "ATR <hex>" and lines "<command hex> <response hex>" whose response ends
 * with its status word. An unknown command answers 6D00; no variable or no file means no reader.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#define MAX_HEX 1024

static FILE *open_card(void) {
    const char *path = getenv("SJYKT_CARD");
    return path ? fopen(path, "r") : NULL;
}

static int card_present(void) {
    FILE *f = open_card();
    if (!f) return 0;
    fclose(f);
    return 1;
}

/* Finds the line whose first word is key (hex, case ignored); copies its second word to out. */
static int lookup(const char *key, char *out) {
    char line[2 * MAX_HEX + 64], first[MAX_HEX + 8], second[MAX_HEX + 8];
    FILE *f = open_card();
    if (!f) return -1;
    int found = 0;
    while (!found && fgets(line, sizeof line, f)) {
        if (line[0] == '#') continue;
        if (sscanf(line, "%1030s %1030s", first, second) == 2 && strcasecmp(first, key) == 0) {
            strcpy(out, second);
            found = 1;
        }
    }
    fclose(f);
    if (!found) strcpy(out, "6D00");
    return found;
}

static void to_hex(const unsigned char *in, int len, char *out) {
    for (int i = 0; i < len; i++) sprintf(out + 2 * i, "%02X", in[i]);
    out[2 * len] = 0;
}

static int from_hex(const char *hex, unsigned char *out, int max) {
    int n = 0;
    while (hex[0] && hex[1] && n < max) {
        char b[3] = {hex[0], hex[1], 0};
        out[n++] = (unsigned char) strtol(b, NULL, 16);
        hex += 2;
    }
    return n;
}

/* Answers a command given as bytes; returns the response length (data and status word). */
static int exchange(const unsigned char *cmd, int len, unsigned char *resp) {
    char key[MAX_HEX + 8], val[MAX_HEX + 8];
    if (len > MAX_HEX / 2) len = MAX_HEX / 2;
    to_hex(cmd, len, key);
    if (lookup(key, val) < 0) return -1;
    return from_hex(val, resp, MAX_HEX / 2);
}

static jstring answer_hex(JNIEnv *env, const char *cmdhex) {
    char val[MAX_HEX + 8];
    if (lookup(cmdhex, val) < 0) return (*env)->NewStringUTF(env, "-1");
    return (*env)->NewStringUTF(env, val);
}

/* ---- WDSCard ---- */

JNIEXPORT jint JNICALL Java_com_melnenia_sd_WDSCard_enumSCard(JNIEnv *env, jobject o, jint type, jobjectArray names) {
    if (!card_present()) return 0;
    (*env)->SetObjectArrayElement(env, names, 0, (*env)->NewStringUTF(env, "WDSCARD0"));
    return 1;
}

JNIEXPORT jint JNICALL Java_com_melnenia_sd_WDSCard_openSCard(JNIEnv *env, jobject o, jint idx, jstring name, jint mode) {
    return card_present() ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_melnenia_sd_WDSCard_closeSCard(JNIEnv *env, jobject o, jint h) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_melnenia_sd_WDSCard_getVer(JNIEnv *env, jobject o, jint type) {
    return (*env)->NewStringUTF(env, card_present() ? "WDSD_A1.0" : "");
}

JNIEXPORT jint JNICALL Java_com_melnenia_sd_WDSCard_resetSCard(JNIEnv *env, jobject o, jint h, jbyteArray atr) {
    char val[MAX_HEX + 8];
    unsigned char buf[MAX_HEX / 2];
    if (lookup("ATR", val) <= 0) return 0;
    int n = from_hex(val, buf, MAX_HEX / 2);
    int cap = (*env)->GetArrayLength(env, atr);
    (*env)->SetByteArrayRegion(env, atr, 0, n < cap ? n : cap, (jbyte *) buf);
    return n;
}

JNIEXPORT jint JNICALL Java_com_melnenia_sd_WDSCard_transmitAPDU(JNIEnv *env, jobject o, jint h, jbyteArray cmd,
        jint cmdLen, jbyteArray rsp, jintArray rspLen, jint delay) {
    unsigned char in[MAX_HEX / 2], out[MAX_HEX / 2];
    if (cmdLen > MAX_HEX / 2) cmdLen = MAX_HEX / 2;
    (*env)->GetByteArrayRegion(env, cmd, 0, cmdLen, (jbyte *) in);
    int n = exchange(in, cmdLen, out);
    jint len = 0;
    if (n < 2) {
        (*env)->SetIntArrayRegion(env, rspLen, 0, 1, &len);
        return 0x6F00;
    }
    len = n - 2;
    (*env)->SetByteArrayRegion(env, rsp, 0, len, (jbyte *) out);
    (*env)->SetIntArrayRegion(env, rspLen, 0, 1, &len);
    return (out[n - 2] << 8) | out[n - 1];
}

/* ---- ReaderApi (USB-HID set-top box) ---- */

JNIEXPORT jstring JNICALL Java_thtf_hid_ReaderApi_openReader(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, card_present() ? "0" : "-1");
}

JNIEXPORT jstring JNICALL Java_thtf_hid_ReaderApi_closeReader(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jstring JNICALL Java_thtf_hid_ReaderApi_getReaderVersion(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, card_present() ? "HID-1.0" : "-1");
}

JNIEXPORT jstring JNICALL Java_thtf_hid_ReaderApi_cardResetPRO(JNIEnv *env, jobject o) {
    return answer_hex(env, "ATR");
}

JNIEXPORT jstring JNICALL Java_thtf_hid_ReaderApi_cardResetPKI(JNIEnv *env, jobject o) {
    return answer_hex(env, "ATR");
}

static jstring apdu_string(JNIEnv *env, jstring src) {
    const char *cmd = (*env)->GetStringUTFChars(env, src, NULL);
    jstring r = answer_hex(env, cmd);
    (*env)->ReleaseStringUTFChars(env, src, cmd);
    return r;
}

JNIEXPORT jstring JNICALL Java_thtf_hid_ReaderApi_cardAPDUPRO(JNIEnv *env, jobject o, jstring src) {
    return apdu_string(env, src);
}

JNIEXPORT jstring JNICALL Java_thtf_hid_ReaderApi_cardAPDUPKI(JNIEnv *env, jobject o, jstring src) {
    return apdu_string(env, src);
}

/* ---- SDCardJNI: frames 0x14, 4-byte length, APDU in; status, 4-byte length, response out ---- */

JNIEXPORT jint JNICALL Java_com_syvolio_jni_SDCardJNI_initSDCard(JNIEnv *env, jobject o, jstring path) {
    return card_present() ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_syvolio_jni_SDCardJNI_shutdownSDCard(JNIEnv *env, jobject o) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvolio_jni_SDCardJNI_interactSDCardWithMMCHeader(JNIEnv *env, jobject o,
        jbyteArray in, jshort size, jbyteArray out, jbyteArray lenOut) {
    unsigned char frame[MAX_HEX], resp[MAX_HEX / 2 + 5];
    if (in == NULL || size < 5 || size > MAX_HEX) return -1;
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) frame);
    int len = (frame[1] << 24) | (frame[2] << 16) | (frame[3] << 8) | frame[4];
    if (frame[0] != 0x14 || len != size - 5) return -1;
    int n = exchange(frame + 5, len, resp + 5);
    if (n < 0) return -1;
    resp[0] = 0;
    resp[1] = (unsigned char) (n >> 24); resp[2] = (unsigned char) (n >> 16);
    resp[3] = (unsigned char) (n >> 8); resp[4] = (unsigned char) n;
    (*env)->SetByteArrayRegion(env, out, 0, n + 5, (jbyte *) resp);
    unsigned char l[2] = {(unsigned char) ((n + 5) & 0x0f), (unsigned char) ((n + 5) >> 4)};
    (*env)->SetByteArrayRegion(env, lenOut, 0, 2, (jbyte *) l);
    return 0;
}
