/*
 * native_addon: the native side of NativePipeWraper (a pipe between the fetcher and the decoder)
 * and of Mpg123Decoder (MP3 decoding with libmpg123).
 */
#include <jni.h>
#include <stdint.h>
#include <unistd.h>
#include <mpg123.h>

/* The descriptor number inside java.io.FileDescriptor: "descriptor" on Android, "fd" on a JVM. */
static jfieldID fdField(JNIEnv *env, jobject fdObj)
{
    jclass cls = (*env)->GetObjectClass(env, fdObj);
    jfieldID id = (*env)->GetFieldID(env, cls, "descriptor", "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        id = (*env)->GetFieldID(env, cls, "fd", "I");
    }
    return id;
}

JNIEXPORT jint JNICALL
Java_com_FenneLia_MPGDecoder_NativePipeWraper_initPipe(JNIEnv *env, jobject self, jobject in, jobject out)
{
    int fds[2];
    if (pipe(fds) == -1)
        return -1;
    (*env)->SetIntField(env, in, fdField(env, in), fds[0]);
    (*env)->SetIntField(env, out, fdField(env, out), fds[1]);
    return 0;
}

/* Closes the descriptor and marks the object invalid, so no later close hits a reused number. */
JNIEXPORT jint JNICALL
Java_com_FenneLia_MPGDecoder_NativePipeWraper_closeByFD(JNIEnv *env, jobject self, jobject fdObj)
{
    jfieldID id = fdField(env, fdObj);
    int fd = (*env)->GetIntField(env, fdObj, id);
    if (fd < 0)
        return -1;
    (*env)->SetIntField(env, fdObj, id, -1);
    return close(fd);
}

JNIEXPORT jlong JNICALL
Java_com_FenneLia_MPGDecoder_Mpg123Decoder_open(JNIEnv *env, jclass cls, jobject fdObj, jintArray format)
{
    const long *rates;
    size_t nrates, i;
    long rate;
    int channels, encoding;
    mpg123_handle *mh;

    mpg123_init();
    mh = mpg123_new(NULL, NULL);
    if (mh == NULL)
        return 0;
    mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
    /* AudioTrack takes signed 16-bit samples */
    mpg123_format_none(mh);
    mpg123_rates(&rates, &nrates);
    for (i = 0; i < nrates; i++)
        mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);

    if (mpg123_open_fd(mh, (*env)->GetIntField(env, fdObj, fdField(env, fdObj))) != MPG123_OK
            || mpg123_getformat(mh, &rate, &channels, &encoding) != MPG123_OK) {
        mpg123_delete(mh);
        return 0;
    }
    jint fmt[2] = { (jint) rate, (jint) channels };
    (*env)->SetIntArrayRegion(env, format, 0, 2, fmt);
    return (jlong) (intptr_t) mh;
}

JNIEXPORT jint JNICALL
Java_com_FenneLia_MPGDecoder_Mpg123Decoder_read(JNIEnv *env, jclass cls, jlong handle, jshortArray buffer)
{
    mpg123_handle *mh = (mpg123_handle *) (intptr_t) handle;
    jsize len = (*env)->GetArrayLength(env, buffer);
    jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
    size_t want = (size_t) len * sizeof(jshort), got = 0;

    while (got < want) {
        size_t done = 0;
        int rc = mpg123_read(mh, (unsigned char *) pcm + got, want - got, &done);
        got += done;
        if (rc != MPG123_OK && rc != MPG123_NEW_FORMAT)
            break; /* MPG123_DONE at the end of the stream, or an error */
    }
    (*env)->ReleaseShortArrayElements(env, buffer, pcm, 0);
    return (jint) (got / sizeof(jshort));
}

JNIEXPORT void JNICALL
Java_com_FenneLia_MPGDecoder_Mpg123Decoder_close(JNIEnv *env, jclass cls, jlong handle)
{
    mpg123_handle *mh = (mpg123_handle *) (intptr_t) handle;
    mpg123_close(mh);
    mpg123_delete(mh);
}
