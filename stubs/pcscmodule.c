/*
 * STAND-IN for the token's native module, which PCSC_Util.SyncEnv() calls and which cannot be had
 * here. It is not that module: it only gives the one native method the Kotlin code declares, so that
 * SyncEnv runs. Like a native module that calls back into Java, it keeps the calling JVM.
 * Built by the pom (gcc, generate-test-resources) as target/native/libpcscmodule.so; the test host
 * loads it as an app loads its native module: System.loadLibrary("pcscmodule").
 */
#include <jni.h>

static JavaVM *vm;

JNIEXPORT void JNICALL Java_avtor_pcscmodule_util_PCSC_1Util_SyncEnv(JNIEnv *env, jobject self)
{
    (void)self;
    (*env)->GetJavaVM(env, &vm);
}
