/*
 * Stand-in for the maker's closed JNI library CommandEmulatorJ. It is no emulator: it reads the
 * two plug-in settings of the configuration, loads those plug-ins from the plugin directory and
 * passes the print data through unchanged.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct
{
    void *sourceEmulator;
    void *targetConverter;
} Emulator;

static void throwException(JNIEnv *env, const char *format, ...)
{
    char message[1024];
    va_list details;

    va_start(details, format);
    vsnprintf(message, sizeof(message), format, details);
    va_end(details);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

/* A malloc'ed, NUL-terminated copy of a Java byte array. */
static char *copyBytes(JNIEnv *env, jbyteArray array)
{
    jsize length = (*env)->GetArrayLength(env, array);
    char *copy = calloc(length + 1, 1);

    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) copy);
    return copy;
}

/* Finds <setting name="NAME" ...>VALUE</setting> and loads libVALUE.so from the plugin directory. */
static void *loadPlugin(JNIEnv *env, const char *config, size_t configLength, const char *name, const char *pluginDirPath)
{
    char attribute[128];
    char path[4096];
    const char *value, *end;
    void *plugin;

    snprintf(attribute, sizeof(attribute), "name=\"%s\"", name);
    if ((value = memmem(config, configLength, attribute, strlen(attribute))) == NULL
        || (value = memchr(value, '>', config + configLength - value)) == NULL
        || (end = memchr(value + 1, '<', config + configLength - value - 1)) == NULL)
    {
        throwException(env, "The configuration has no '%s' setting", name);
        return NULL;
    }

    snprintf(path, sizeof(path), "%slib%.*s.so", pluginDirPath, (int) (end - value - 1), value + 1);
    if ((plugin = dlopen(path, RTLD_NOW)) == NULL)
        throwException(env, "The plug-in '%s' could not be loaded: %s", path, dlerror());
    return plugin;
}

static jlong create(JNIEnv *env, const char *config, size_t configLength, const char *pluginDirPath)
{
    Emulator *emulator = calloc(1, sizeof(Emulator));

    if ((emulator->sourceEmulator = loadPlugin(env, config, configLength, "Source Emulator Plugin Path", pluginDirPath)) == NULL
        || (emulator->targetConverter = loadPlugin(env, config, configLength, "Target Converter Plugin Path", pluginDirPath)) == NULL)
    {
        if (emulator->sourceEmulator != NULL)
            dlclose(emulator->sourceEmulator);
        free(emulator);
        return 0;
    }
    return (jlong) (intptr_t) emulator;
}

JNIEXPORT jlong JNICALL Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1create___3B_3B_3B
    (JNIEnv *env, jclass cls, jbyteArray bConfigDataType, jbyteArray bConfigData, jbyteArray bPluginDirPath)
{
    char *configDataType = copyBytes(env, bConfigDataType);
    char *config = copyBytes(env, bConfigData);
    char *pluginDirPath = copyBytes(env, bPluginDirPath);
    jlong handle = 0;

    if (strcmp(configDataType, "XMLConfigurationSet") != 0 && strcmp(configDataType, "BinaryConfigurationSet") != 0)
        throwException(env, "Unknown configuration data type '%s'", configDataType);
    else
        handle = create(env, config, (*env)->GetArrayLength(env, bConfigData), pluginDirPath);

    free(configDataType);
    free(config);
    free(pluginDirPath);
    return handle;
}

JNIEXPORT jlong JNICALL Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1create___3B_3B
    (JNIEnv *env, jclass cls, jbyteArray bFilePath, jbyteArray bPluginDirPath)
{
    char *filePath = copyBytes(env, bFilePath);
    char *pluginDirPath = copyBytes(env, bPluginDirPath);
    char *config = NULL;
    long configLength = -1;
    jlong handle = 0;
    FILE *file = fopen(filePath, "rb");

    if (file != NULL && fseek(file, 0, SEEK_END) == 0 && (configLength = ftell(file)) >= 0)
    {
        rewind(file);
        if ((config = malloc(configLength + 1)) == NULL || fread(config, 1, configLength, file) != (size_t) configLength)
            configLength = -1;
    }
    if (file != NULL)
        fclose(file);

    if (configLength < 0)
        throwException(env, "The configuration file '%s' could not be read", filePath);
    else
        handle = create(env, config, configLength, pluginDirPath);

    free(config);
    free(filePath);
    free(pluginDirPath);
    return handle;
}

JNIEXPORT jbyteArray JNICALL Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1emulate
    (JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint amount)
{
    jbyteArray converted;
    jbyte *bytes;

    if (amount == 0 || (converted = (*env)->NewByteArray(env, amount)) == NULL)
        return NULL;

    /* The JVM checks the range: an amount beyond data throws ArrayIndexOutOfBoundsException. */
    bytes = (*env)->GetByteArrayElements(env, converted, NULL);
    (*env)->GetByteArrayRegion(env, data, 0, amount, bytes);
    (*env)->ReleaseByteArrayElements(env, converted, bytes, 0);
    return converted;
}

JNIEXPORT void JNICALL Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1destroy
    (JNIEnv *env, jclass cls, jlong handle)
{
    Emulator *emulator = (Emulator *) (intptr_t) handle;

    dlclose(emulator->sourceEmulator);
    dlclose(emulator->targetConverter);
    free(emulator);
}
