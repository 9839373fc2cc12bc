/*
 * Stand-in for the native arithmetic decoder (libArithmeticDecoderJNI) that
 * com.jalsalix.nikerf.util.ArithmeticDecoderJNI loads; the real library isn't here. It decodes the
 * plain coding that the band stand-in (stubs/standin/SimulatedBand.java) writes into its metrics
 * envelopes: count values, each in log2(vectorSize) bits, least significant bit first, the values
 * back to back from the first byte on. The Maven build compiles it with gcc for the machine's
 * architecture into target/native, which surefire puts on java.library.path.
 */
#include <jni.h>

JNIEXPORT jshortArray JNICALL
Java_com_jalsalix_nikerf_util_ArithmeticDecoderJNI_decodeStream(JNIEnv *env, jclass type, jbyteArray data,
        jint vectorSize, jint count)
{
    jsize length = (*env)->GetArrayLength(env, data);
    jshortArray values = (*env)->NewShortArray(env, count > 0 ? count : 0);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, values, NULL);
    int width = 0;
    while ((1 << width) < vectorSize) {
        width++;
    }
    for (jint i = 0; i < count; i++) {
        int value = 0;
        for (int b = 0; b < width; b++) {
            long bit = (long) i * width + b;
            if (bit / 8 < length && ((in[bit / 8] >> (bit % 8)) & 1)) {
                value |= 1 << b;
            }
        }
        out[i] = (jshort) value;
    }
    (*env)->ReleaseShortArrayElements(env, values, out, 0);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return values;
}
