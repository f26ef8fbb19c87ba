/*
 * Stand-in for the native part of IkarusDatabaseUpdater and UpdateTask
 * (libikarus_android_databaseupdates), working on the plain text formats of this project:
 *   database: first line "VDB <version> <yyyy-mm-dd>", then one "<name>\t<hex bytes>" a line;
 *   diff:     first line "DIFF <from> <to> <yyyy-mm-dd>", then "+<name>\t<hex>" or "-<name>\t<hex>" lines.
 * URL parameter A is the device id handed in by setUniqueDeviceIdImpl, B a fixed word.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LINE 65536

static char device_id[256] = "";

typedef struct {
    int version;
    int year, month, day;
} header_t;

/* Reads the header of a database ("VDB") or diff ("DIFF") file; returns 1 on success. */
static int read_header(FILE *file, const char *kind, int *from, header_t *header)
{
    char line[MAX_LINE];
    char word[16];
    if (fgets(line, sizeof line, file) == NULL) return 0;
    if (strcmp(kind, "VDB") == 0) {
        if (sscanf(line, "%15s %d %d-%d-%d", word, &header->version, &header->year, &header->month, &header->day) != 5) return 0;
    } else {
        if (sscanf(line, "%15s %d %d %d-%d-%d", word, from, &header->version, &header->year, &header->month, &header->day) != 6) return 0;
    }
    return strcmp(word, kind) == 0 && header->version >= 0;
}

static int read_file_header(const char *path, const char *kind, int *from, header_t *header)
{
    FILE *file = fopen(path, "r");
    int ok;
    if (file == NULL) return 0;
    ok = read_header(file, kind, from, header);
    fclose(file);
    return ok;
}

static const char *chars_of(JNIEnv *env, jstring s) { return (*env)->GetStringUTFChars(env, s, NULL); }
static void release(JNIEnv *env, jstring s, const char *c) { (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_databaseupdates_IkarusDatabaseUpdater_setUniqueDeviceIdImpl(JNIEnv *env, jclass cls, jstring id)
{
    const char *chars = chars_of(env, id);
    strncpy(device_id, chars, sizeof device_id - 1);
    release(env, id, chars);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL
Java_com_telnolin_android_databaseupdates_IkarusDatabaseUpdater_getDatabaseMetaDataImpl(JNIEnv *env, jclass cls, jstring path)
{
    header_t header;
    const char *chars = chars_of(env, path);
    int ok = read_file_header(chars, "VDB", NULL, &header);
    jclass metaClass;
    jmethodID constructor;
    release(env, path, chars);
    if (!ok) return NULL;
    metaClass = (*env)->FindClass(env, "com/telnolin/android/databaseupdates/IkarusDatabaseMetaData");
    if (metaClass == NULL) return NULL;
    constructor = (*env)->GetMethodID(env, metaClass, "<init>", "(IIII)V");
    if (constructor == NULL) return NULL;
    return (*env)->NewObject(env, metaClass, constructor, header.version, header.year, header.month, header.day);
}

JNIEXPORT jint JNICALL
Java_com_telnolin_android_databaseupdates_UpdateTask_getLocalDatabaseVersionImpl(JNIEnv *env, jclass cls, jstring path)
{
    header_t header;
    const char *chars = chars_of(env, path);
    int ok = read_file_header(chars, "VDB", NULL, &header);
    release(env, path, chars);
    return ok ? header.version : -1;
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_databaseupdates_UpdateTask_isValidDatabaseDiffFileImpl(JNIEnv *env, jclass cls,
        jint localVersion, jint remoteVersion, jstring diffPath)
{
    header_t header;
    int from = -1;
    const char *chars = chars_of(env, diffPath);
    int ok = read_file_header(chars, "DIFF", &from, &header);
    release(env, diffPath, chars);
    return ok && from == localVersion && header.version == remoteVersion;
}

typedef struct {
    char **lines;
    size_t count, capacity;
} lines_t;

static void add_line(lines_t *list, const char *line)
{
    if (list->count == list->capacity) {
        list->capacity = list->capacity ? list->capacity * 2 : 64;
        list->lines = realloc(list->lines, list->capacity * sizeof(char *));
    }
    list->lines[list->count++] = strdup(line);
}

static void remove_line(lines_t *list, const char *line)
{
    size_t i;
    for (i = 0; i < list->count; i++) {
        if (list->lines[i] != NULL && strcmp(list->lines[i], line) == 0) {
            free(list->lines[i]);
            list->lines[i] = NULL;
            return;
        }
    }
}

static void chomp(char *line)
{
    size_t n = strlen(line);
    while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) line[--n] = '\0';
}

static int patch(const char *databasePath, const char *outputPath, const char *diffPath)
{
    header_t database, diff;
    int from = -1, ok = 0;
    char line[MAX_LINE];
    lines_t list = { NULL, 0, 0 };
    size_t i;
    FILE *db = fopen(databasePath, "r");
    FILE *df = fopen(diffPath, "r");
    FILE *out = NULL;

    if (db == NULL || df == NULL) goto done;
    if (!read_header(db, "VDB", NULL, &database) || !read_header(df, "DIFF", &from, &diff)) goto done;
    if (from != database.version) goto done;
    while (fgets(line, sizeof line, db) != NULL) {
        chomp(line);
        if (line[0] != '\0') add_line(&list, line);
    }
    while (fgets(line, sizeof line, df) != NULL) {
        chomp(line);
        if (line[0] == '+') add_line(&list, line + 1);
        else if (line[0] == '-') remove_line(&list, line + 1);
        else if (line[0] != '\0') goto done;
    }
    out = fopen(outputPath, "w");
    if (out == NULL) goto done;
    fprintf(out, "VDB %d %04d-%02d-%02d\n", diff.version, diff.year, diff.month, diff.day);
    for (i = 0; i < list.count; i++) {
        if (list.lines[i] != NULL) fprintf(out, "%s\n", list.lines[i]);
    }
    ok = fclose(out) == 0;
done:
    if (db != NULL) fclose(db);
    if (df != NULL) fclose(df);
    for (i = 0; i < list.count; i++) free(list.lines[i]);
    free(list.lines);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_databaseupdates_UpdateTask_patchDatabaseImpl(JNIEnv *env, jclass cls,
        jstring databasePath, jstring outputPath, jstring diffPath)
{
    const char *database = chars_of(env, databasePath);
    const char *output = chars_of(env, outputPath);
    const char *diff = chars_of(env, diffPath);
    int ok = patch(database, output, diff);
    release(env, databasePath, database);
    release(env, outputPath, output);
    release(env, diffPath, diff);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_telnolin_android_databaseupdates_UpdateTask_getUpdateUrlParameterAImpl(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, device_id);
}

JNIEXPORT jstring JNICALL
Java_com_telnolin_android_databaseupdates_UpdateTask_getUpdateUrlParameterBImpl(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "android");
}
