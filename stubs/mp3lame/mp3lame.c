/*
 * Stand-in for the app's mp3lame JNI library (libmp3lame.so, loaded by core/Native): the two
 * natives the debug screen calls, handing on to the LAME encoder of Debian's libmp3lame.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *encoder = NULL;

JNIEXPORT void JNICALL Java_eu_renmetra_prorecord_core_Native_initEncoder(JNIEnv *env, jobject self,
        jint numChannels, jint sampleRate, jint bitRate, jint mode, jint quality) {
    encoder = lame_init();
    lame_set_num_channels(encoder, numChannels);
    lame_set_in_samplerate(encoder, sampleRate);
    lame_set_brate(encoder, bitRate);
    lame_set_mode(encoder, (MPEG_mode) mode);
    lame_set_quality(encoder, quality);
    lame_init_params(encoder);
}

JNIEXPORT void JNICALL Java_eu_renmetra_prorecord_core_Native_destroyEncoder(JNIEnv *env, jobject self) {
    lame_close(encoder);
    encoder = NULL;
}
