/* Stand-in for libmodpdfiumJNI.so of the downloaded lib_modpdfium pack (the PDFium renderer
 * behind com.torrofen.rendering.modpdfium.Modpdfium). It reads the page count and page size from
 * the PDF itself and renders every page as a white sheet; the pack's other libraries
 * (libc++_shared, libmodpng, libmodft2, libmodpdfium) are empty libraries. build.sh makes the pack. */
#include <jni.h>
#include <fcntl.h>
#include "pdfinfo.h"

#define FN(name) Java_com_torrofen_rendering_modpdfium_Modpdfium_##name

typedef struct { docinfo info; } document;

JNIEXPORT jlong JNICALL FN(nativeOpenDocument)(JNIEnv *env, jclass cls, jint fd, jstring password) {
    size_t len;
    char *buf = read_all(fd, &len);
    if (!buf) return -1;
    document *d = malloc(sizeof(document));
    docinfo_parse(buf, len, &d->info);
    int pdf = len >= 4 && memcmp(buf, "%PDF", 4) == 0;
    free(buf);
    if (!pdf) { free(d); return -1; }
    if (d->info.encrypted && password == NULL) { free(d); return -2; }
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL FN(nativeCloseDocument)(JNIEnv *env, jclass cls, jlong doc) {
    free((document *) (intptr_t) doc);
}

JNIEXPORT jint JNICALL FN(nativeGetPagesCount)(JNIEnv *env, jclass cls, jlong doc) {
    return ((document *) (intptr_t) doc)->info.pages;
}

/* A page handle is its document with the page index kept beside it. */
typedef struct { document *doc; int index; } page;

JNIEXPORT jlong JNICALL FN(nativeOpenPage)(JNIEnv *env, jclass cls, jlong doc, jint index) {
    page *p = malloc(sizeof(page));
    p->doc = (document *) (intptr_t) doc;
    p->index = index;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL FN(nativeClosePage)(JNIEnv *env, jclass cls, jlong pg) {
    free((page *) (intptr_t) pg);
}

JNIEXPORT jint JNICALL FN(nativeGetPageWidthPixel)(JNIEnv *env, jclass cls, jlong pg, jint dpi) {
    return ((page *) (intptr_t) pg)->doc->info.width * dpi / 72;
}

JNIEXPORT jint JNICALL FN(nativeGetPageHeightPixel)(JNIEnv *env, jclass cls, jlong pg, jint dpi) {
    return ((page *) (intptr_t) pg)->doc->info.height * dpi / 72;
}

JNIEXPORT void JNICALL FN(nativeRenderPageToBitmap)(JNIEnv *env, jclass cls, jlong pg, jint dpi, jobject bitmap,
                                                    jint x, jint y, jint w, jint h) {
    erase_white(env, bitmap);
}
