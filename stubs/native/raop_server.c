/*
 * Stand-in for the native AirPlay receiver engine (libraop_server.so): the JNI functions that
 * com.sylavik.miracast.server.RaopServer declares. It keeps a record per started server and
 * answers with its handle and port; it opens no socket, decodes and plays nothing, so no AirPlay
 * URL playback ever runs (airplayrunning is 0). RaopServer keeps its handles after stopping, so a
 * stopped record stays valid (it is not freed) and reports port 0. The RAOP port is the system
 * property raop.port when set (0 is what the engine reports when it cannot listen), else 5000.
 * The engine's calls into Kotlin (onRecvVideoData, onRecvAirplayUrl ...) are left to tests/runs.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define RAOP_PORT 5000
#define AIRPLAY_PORT 7000

typedef struct server {
    int port;
    int started;
} server;

#define SERVER(h) ((server *) (intptr_t) (h))

static jlong new_server(int port) {
    server *s = calloc(1, sizeof(server));
    if (s == NULL) return 0;
    s->port = port;
    s->started = 1;
    return (jlong) (intptr_t) s;
}

static int raop_port(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "raop.port"));
    if (v == NULL) return RAOP_PORT;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    int port = atoi(s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return port;
}

static jint port_of(jlong h) {
    return SERVER(h)->started ? SERVER(h)->port : 0;
}

JNIEXPORT jlong JNICALL Java_com_sylavik_miracast_server_RaopServer_start(
        JNIEnv *env, jobject self, jintArray ip, jstring deviceId, jstring scale, jstring fps) {
    return new_server(raop_port(env));
}

JNIEXPORT jlong JNICALL Java_com_sylavik_miracast_server_RaopServer_airplaystart(
        JNIEnv *env, jobject self, jintArray ip, jstring deviceId) {
    return new_server(AIRPLAY_PORT);
}

JNIEXPORT void JNICALL Java_com_sylavik_miracast_server_RaopServer_setAirplay(
        JNIEnv *env, jobject self, jlong raop, jlong airplay) {
    /* links the sessions of the two servers; without sessions there is nothing to link */
}

JNIEXPORT void JNICALL Java_com_sylavik_miracast_server_RaopServer_airplaystop(
        JNIEnv *env, jobject self, jlong airplay) {
    SERVER(airplay)->started = 0;
}

JNIEXPORT jint JNICALL Java_com_sylavik_miracast_server_RaopServer_airplaygetPort(
        JNIEnv *env, jobject self, jlong airplay) {
    return port_of(airplay);
}

JNIEXPORT void JNICALL Java_com_sylavik_miracast_server_RaopServer_stop(
        JNIEnv *env, jobject self, jlong raop) {
    SERVER(raop)->started = 0;
}

JNIEXPORT jint JNICALL Java_com_sylavik_miracast_server_RaopServer_getPort(
        JNIEnv *env, jobject self, jlong raop) {
    return port_of(raop);
}

JNIEXPORT void JNICALL Java_com_sylavik_miracast_server_RaopServer_auth(JNIEnv *env, jobject self) {
    /* accepts a waiting sender; no sender connects to this stand-in */
}

JNIEXPORT jint JNICALL Java_com_sylavik_miracast_server_RaopServer_airplayrunning(
        JNIEnv *env, jobject self, jlong airplay) {
    return 0;
}
