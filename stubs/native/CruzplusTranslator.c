/*
 * Stand-in for the native library libcom_miletec_cruzplus_serv_CruzplusTranslator.so, the
 * translator that decodes a device's raw vehicle image ("vimage") and raw CAN messages ("crmsgs")
 * into JSON sections. The real decoder can't be had; this plain replacement lets the app's code
 * run: it decodes nothing itself.
 *
 *   getVersionString()  "standin-1.0"
 *   initilize(d, t, s)  keeps its three arguments (the translation for the current vehicle).
 *   translate(v, o)     text of one JSON object: the members of v and of o that are already
 *                       JSON object text ("{...}"), in that order; "{}" when neither is. The
 *                       dongle stand-in's CZ4000 (stubs/device) sends its image as such text,
 *                       the sections already decoded.
 *
 * Built by build/android-prepare.sh with gcc into <build.dir>/native (x86 and Arm alike).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jint g_dimension;
static jint g_tranNum;
static char g_language[256];

JNIEXPORT jstring JNICALL
Java_com_miletec_cruzplus_serv_CruzplusTranslator_getVersionString(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "standin-1.0");
}

JNIEXPORT void JNICALL
Java_com_miletec_cruzplus_serv_CruzplusTranslator_initilize(JNIEnv *env, jobject obj,
        jint dimension, jint tranNum, jstring language)
{
    const char *s = language ? (*env)->GetStringUTFChars(env, language, NULL) : NULL;

    g_dimension = dimension;
    g_tranNum = tranNum;
    g_language[0] = '\0';
    if (s) {
        strncat(g_language, s, sizeof(g_language) - 1);
        (*env)->ReleaseStringUTFChars(env, language, s);
    }
}

/* The members between the braces of an object text, trimmed; len 0 when it isn't one. */
static const char *object_members(const char *s, size_t *len)
{
    const char *end;

    *len = 0;
    if (!s)
        return NULL;
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')
        s++;
    end = s + strlen(s);
    while (end > s && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\r' || end[-1] == '\n'))
        end--;
    if (end - s < 2 || *s != '{' || end[-1] != '}')
        return NULL;
    s++;
    end--;
    while (s < end && (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n'))
        s++;
    *len = (size_t)(end - s);
    return s;
}

JNIEXPORT jstring JNICALL
Java_com_miletec_cruzplus_serv_CruzplusTranslator_translate(JNIEnv *env, jobject obj,
        jstring vimage, jstring obdimage)
{
    const char *v = vimage ? (*env)->GetStringUTFChars(env, vimage, NULL) : NULL;
    const char *o = obdimage ? (*env)->GetStringUTFChars(env, obdimage, NULL) : NULL;
    size_t vlen, olen;
    const char *vm = object_members(v, &vlen);
    const char *om = object_members(o, &olen);
    char *out = malloc(vlen + olen + 4);
    size_t n = 0;
    jstring ret;

    if (!out)
        ret = NULL;
    else {
        out[n++] = '{';
        if (vlen) {
            memcpy(out + n, vm, vlen);
            n += vlen;
        }
        if (vlen && olen)
            out[n++] = ',';
        if (olen) {
            memcpy(out + n, om, olen);
            n += olen;
        }
        out[n++] = '}';
        out[n] = '\0';
        ret = (*env)->NewStringUTF(env, out);
        free(out);
    }
    if (v)
        (*env)->ReleaseStringUTFChars(env, vimage, v);
    if (o)
        (*env)->ReleaseStringUTFChars(env, obdimage, o);
    return ret;
}
