/* Shared by the native stand-ins: reads a document's page count and first page size (points)
 * from its bytes. PDF pages are the "/Type /Page" objects and the size is the first /MediaBox;
 * any other document counts as one Letter page. */
#ifndef PDFINFO_H
#define PDFINFO_H
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <unistd.h>

typedef struct { int pages; int width; int height; int encrypted; } docinfo;

static void docinfo_parse(const char *buf, size_t len, docinfo *info) {
    size_t i;
    info->pages = 0; info->width = 612; info->height = 792; info->encrypted = 0;
    if (len < 5 || memcmp(buf, "%PDF", 4) != 0) { info->pages = 1; return; }
    int box = 0;
    for (i = 0; i + 5 < len; i++) {
        if (buf[i] != '/') continue;
        if (len - i > 5 && memcmp(buf + i, "/Type", 5) == 0) {
            size_t j = i + 5;
            while (j < len && isspace((unsigned char) buf[j])) j++;
            if (len - j > 5 && memcmp(buf + j, "/Page", 5) == 0 && (j + 5 >= len || buf[j + 5] != 's'))
                info->pages++;
        } else if (!box && len - i > 9 && memcmp(buf + i, "/MediaBox", 9) == 0) {
            size_t j = i + 9;
            while (j < len && buf[j] != '[') j++;
            if (j < len) {
                double v[4]; int k; char *end; const char *p = buf + j + 1;
                char tmp[128]; size_t n = len - (j + 1) < 127 ? len - (j + 1) : 127;
                memcpy(tmp, p, n); tmp[n] = 0; p = tmp;
                for (k = 0; k < 4; k++) { v[k] = strtod(p, &end); if (end == p) break; p = end; }
                if (k == 4 && v[2] > v[0] && v[3] > v[1]) {
                    info->width = (int) (v[2] - v[0] + 0.5); info->height = (int) (v[3] - v[1] + 0.5); box = 1;
                }
            }
        } else if (len - i > 8 && memcmp(buf + i, "/Encrypt", 8) == 0) {
            info->encrypted = 1;
        }
    }
}

/* Reads the whole file behind fd (from its start) into a malloc'd buffer. */
static char *read_all(int fd, size_t *len) {
    size_t cap = 65536, n = 0; ssize_t r;
    char *buf = malloc(cap);
    lseek(fd, 0, SEEK_SET);
    while (buf && (r = read(fd, buf + n, cap - n)) > 0) {
        n += (size_t) r;
        if (n == cap) { cap *= 2; buf = realloc(buf, cap); }
    }
    *len = n;
    return buf;
}

/* Paints the whole bitmap white through Bitmap.eraseColor. */
#include <jni.h>
static void erase_white(JNIEnv *env, jobject bitmap) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, c, "eraseColor", "(I)V");
    if (m) (*env)->CallVoidMethod(env, bitmap, m, (jint) 0xFFFFFFFF);
}
#endif
