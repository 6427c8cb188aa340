/*
 * libchecks: the native root checks of
 * com.caldefen.android.internal.vguard.engine.NativeThreatsChecker.
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* The Android system binary directories; none of them may hold a set-uid or set-gid file. */
static const char *const SYSTEM_BIN_DIRS[] = {
    "/system/bin",
    "/system/xbin",
    "/system/sbin",
    "/vendor/bin",
    "/vendor/xbin",
    "/su/bin",
    "/data/local/bin",
    "/data/local/xbin",
};

#define DIR_COUNT (sizeof(SYSTEM_BIN_DIRS) / sizeof(SYSTEM_BIN_DIRS[0]))

JNIEXPORT jobjectArray JNICALL
Java_com_caldefen_android_internal_vguard_engine_NativeThreatsChecker_findSuidSgidFiles(JNIEnv *env, jobject self)
{
    char **found = NULL;
    int count = 0;
    size_t i;
    int j;
    jclass stringClass;
    jobjectArray result = NULL;

    for (i = 0; i < DIR_COUNT; i++) {
        DIR *dir = opendir(SYSTEM_BIN_DIRS[i]);
        struct dirent *entry;

        if (dir == NULL)
            continue;
        while ((entry = readdir(dir)) != NULL) {
            char path[PATH_MAX];
            struct stat st;

            if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
                continue;
            snprintf(path, sizeof(path), "%s/%s", SYSTEM_BIN_DIRS[i], entry->d_name);
            if (lstat(path, &st) == 0 && S_ISREG(st.st_mode) && (st.st_mode & (S_ISUID | S_ISGID)) != 0) {
                char **grown = realloc(found, (count + 1) * sizeof(char *));

                if (grown == NULL || (grown[count] = strdup(path)) == NULL) {
                    found = grown != NULL ? grown : found;
                    break;
                }
                found = grown;
                count++;
            }
        }
        closedir(dir);
    }

    stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass != NULL)
        result = (*env)->NewObjectArray(env, count, stringClass, NULL);
    for (j = 0; j < count; j++) {
        if (result != NULL) {
            jstring path = (*env)->NewStringUTF(env, found[j]);

            if (path == NULL) {
                result = NULL;
            } else {
                (*env)->SetObjectArrayElement(env, result, j, path);
                (*env)->DeleteLocalRef(env, path);
            }
        }
        free(found[j]);
    }
    free(found);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_caldefen_android_internal_vguard_engine_NativeThreatsChecker_checkForSuFiles(JNIEnv *env, jobject self,
                                                                                     jobjectArray paths, jint count)
{
    jint length;
    jint i;

    if (paths == NULL)
        return JNI_FALSE;
    length = (*env)->GetArrayLength(env, paths);
    if (count > length)
        count = length;
    for (i = 0; i < count; i++) {
        jstring path = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        const char *chars;
        struct stat st;
        int exists;

        if (path == NULL)
            continue;
        chars = (*env)->GetStringUTFChars(env, path, NULL);
        if (chars == NULL)
            return JNI_FALSE;
        exists = stat(chars, &st) == 0;
        (*env)->ReleaseStringUTFChars(env, path, chars);
        (*env)->DeleteLocalRef(env, path);
        if (exists)
            return JNI_TRUE;
    }
    return JNI_FALSE;
}
