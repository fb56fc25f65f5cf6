/* Stand-in for libk2renderJNI.so of the downloaded lib_k2render pack (the document renderer
 * behind com.torrofen.printhand.util.K2Render). openFile reads the page count and page size from
 * the file (a PDF's pages and first /MediaBox; any other document is one Letter page), reports
 * the end of loading through K2Render.progress (or passwordRequired for an encrypted PDF) from
 * its own thread, as the real library does, and pages are rendered as white sheets.
 * build.sh makes the pack. */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <unistd.h>
#include "pdfinfo.h"

#define FN(name) Java_com_torrofen_printhand_util_K2Render_##name

static JavaVM *vm;
static jclass k2class;
static docinfo info;
static int dpi = 72;
static int open_result;

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jobject self, jobjectArray fonts) {
    (*env)->GetJavaVM(env, &vm);
    if (!k2class) k2class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
    return 0;
}

JNIEXPORT jint JNICALL FN(createViewer)(JNIEnv *env, jobject self, jstring images, jint flags) { return 0; }
JNIEXPORT jint JNICALL FN(deleteViewer)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL FN(closeFile)(JNIEnv *env, jobject self) { memset(&info, 0, sizeof(info)); }
JNIEXPORT void JNICALL FN(setDisplayDpi)(JNIEnv *env, jobject self, jint d) { dpi = d; }
JNIEXPORT jint JNICALL FN(getPageCount)(JNIEnv *env, jobject self) { return info.pages; }

/* Waits until the Java side has armed a fresh progress latch, then reports the result. */
static void *report(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jfieldID latchField = (*env)->GetStaticFieldID(env, k2class, "progressLatch", "Ljava/util/concurrent/CountDownLatch;");
    jclass latchClass = (*env)->FindClass(env, "java/util/concurrent/CountDownLatch");
    jmethodID getCount = (*env)->GetMethodID(env, latchClass, "getCount", "()J");
    for (int i = 0; i < 5000; i++) {
        jobject latch = (*env)->GetStaticObjectField(env, k2class, latchField);
        int armed = latch != NULL && (*env)->CallLongMethod(env, latch, getCount) == 1;
        if (latch) (*env)->DeleteLocalRef(env, latch);
        if (armed) break;
        usleep(1000);
    }
    if (info.encrypted) {
        (*env)->CallStaticVoidMethod(env, k2class, (*env)->GetStaticMethodID(env, k2class, "passwordRequired", "()V"));
    }
    /* An accepted password clears the flag (setPassword); a refused one has ended the open. */
    if (!info.encrypted) {
        (*env)->CallStaticVoidMethod(env, k2class, (*env)->GetStaticMethodID(env, k2class, "progress", "(IZI)V"),
                                     (jint) 100, (jboolean) JNI_TRUE, (jint) open_result);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL FN(openFile)(JNIEnv *env, jobject self, jstring filename) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    int fd = open(path, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (fd < 0) return -2;
    size_t len;
    char *buf = read_all(fd, &len);
    close(fd);
    if (!buf) return -2;
    docinfo_parse(buf, len, &info);
    free(buf);
    open_result = 0;
    pthread_t t;
    pthread_create(&t, NULL, report, NULL);
    pthread_detach(t);
    return 0;
}

JNIEXPORT jint JNICALL FN(setPassword)(JNIEnv *env, jobject self, jstring password) {
    info.encrypted = 0;
    return 0;
}

JNIEXPORT void JNICALL FN(getPageImageSize)(JNIEnv *env, jobject self, jint pageNr, jint rotation) {
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "width", "I"), info.width * dpi / 72);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "height", "I"), info.height * dpi / 72);
}

JNIEXPORT jint JNICALL FN(createPageImage)(JNIEnv *env, jobject self, jint pageNr, jint rotation, jint x, jint y,
                                           jobject bitmap) {
    if (pageNr < 1 || pageNr > info.pages) return -1;
    erase_white(env, bitmap);
    return 0;
}
