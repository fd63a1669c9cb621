/*
 * libverbanr: catches SIGQUIT, the signal Android's system sends a process on ANR, and hands it
 * to VerbAnrHandler.onSignal on a native thread attached to the JVM.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <unistd.h>

static JavaVM *javaVm;
static jclass handlerClass;
static jmethodID onSignalMethod;
static int signalPipe[2];
static struct sigaction previousAction;

/* Async-signal-safe only: a byte into the pipe, then the handler that was there before. */
static void onSigQuit(int sig, siginfo_t *info, void *context) {
    int savedErrno = errno;
    char byte = 1;
    write(signalPipe[1], &byte, 1);
    errno = savedErrno;
    if (previousAction.sa_flags & SA_SIGINFO) {
        if (previousAction.sa_sigaction != NULL) {
            previousAction.sa_sigaction(sig, info, context);
        }
    } else if (previousAction.sa_handler != SIG_DFL && previousAction.sa_handler != SIG_IGN) {
        previousAction.sa_handler(sig);
    }
}

static void *watchSignal(void *arg) {
    JNIEnv *env;
    sigset_t quitSet;
    char byte;

    /* Android's runtime blocks SIGQUIT in every thread; this one takes it. */
    sigemptyset(&quitSet);
    sigaddset(&quitSet, SIGQUIT);
    pthread_sigmask(SIG_UNBLOCK, &quitSet, NULL);
    if ((*javaVm)->AttachCurrentThreadAsDaemon(javaVm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        ssize_t count = read(signalPipe[0], &byte, 1);
        if (count < 0 && errno == EINTR) {
            continue;
        }
        if (count <= 0) {
            break;
        }
        (*env)->CallStaticVoidMethod(env, handlerClass, onSignalMethod);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
    }
    (*javaVm)->DetachCurrentThread(javaVm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_drarotec_verbanr_VerbAnrHandler_nativeInit(JNIEnv *env, jclass clazz) {
    struct sigaction action;
    pthread_t thread;

    /* Once per process: a second install would chain the handler to itself. */
    if (handlerClass != NULL) {
        return;
    }
    /* FindClass on the new thread would not see this class loader's classes. */
    onSignalMethod = (*env)->GetStaticMethodID(env, clazz, "onSignal", "()V");
    if (onSignalMethod == NULL || (*env)->GetJavaVM(env, &javaVm) != JNI_OK) {
        return;
    }
    if (pipe(signalPipe) != 0 || pthread_create(&thread, NULL, watchSignal, NULL) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "libverbanr: can not start the signal thread");
        return;
    }
    pthread_detach(thread);
    handlerClass = (*env)->NewGlobalRef(env, clazz);

    sigemptyset(&action.sa_mask);
    action.sa_sigaction = onSigQuit;
    action.sa_flags = SA_SIGINFO | SA_RESTART;
    sigaction(SIGQUIT, &action, &previousAction);
}
