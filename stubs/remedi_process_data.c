/*
 * Stand-in for the native library remedi_process_data, whose ECG processing is not in the
 * sources. It does the plain work the Java class needs: over the n bytes of dataToProcess from
 * start, firstText = how many were read, secondText and thirdText = the smallest and the largest
 * value, as decimal text (empty when none was read).
 */
#include <jni.h>
#include <stdio.h>

static void set_text(JNIEnv *env, jobject self, const char *field, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
    (*env)->SetObjectField(env, self, id, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_torlelia_jni_CallProcessDataLibrary_processDataECGWrapper(
        JNIEnv *env, jobject self, jbyteArray dataToProcess, jint n, jint start) {
    jsize length = dataToProcess ? (*env)->GetArrayLength(env, dataToProcess) : 0;
    jint count = 0, low = 0, high = 0;
    char text[16];
    jbyte *bytes = dataToProcess ? (*env)->GetByteArrayElements(env, dataToProcess, NULL) : NULL;
    for (jint i = start; start >= 0 && i < length && count < n; i++, count++) {
        if (count == 0 || bytes[i] < low) low = bytes[i];
        if (count == 0 || bytes[i] > high) high = bytes[i];
    }
    if (bytes) (*env)->ReleaseByteArrayElements(env, dataToProcess, bytes, JNI_ABORT);
    snprintf(text, sizeof text, "%d", count);
    set_text(env, self, "firstText", text);
    snprintf(text, sizeof text, "%d", low);
    set_text(env, self, "secondText", count ? text : "");
    snprintf(text, sizeof text, "%d", high);
    set_text(env, self, "thirdText", count ? text : "");
}
