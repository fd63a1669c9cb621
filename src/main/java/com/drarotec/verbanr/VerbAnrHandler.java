package com.drarotec.verbanr;

import android.os.Looper;
import android.text.TextUtils;

import com.drarotec.verbanr.bean.VerbAnrControlBean;
import com.drarotec.verbanr.bean.VerbAnrErrorBean;
import com.drarotec.verbanr.listener.IVerbAnrListener;
import com.drarotec.verbanr.util.VerbAnrLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Has libverbanr catch SIGQUIT, the signal the system sends a process on ANR, and writes the
 * thread stacks to the trace folder when it comes.
 */
public class VerbAnrHandler {

    private static final String LOG_TAG = "VerbAnrHandler";

    /** Set by VerbAnrManager; the native side reaches the handler through it. */
    static volatile VerbAnrHandler instance;

    private volatile VerbAnrControlBean bean;

    private volatile File anrTraceDirFile;

    /**
     * Keeps the bean, creates the trace folder and starts catching SIGQUIT; libverbanr installs
     * its signal handler once per process.
     */
    public void init(VerbAnrControlBean bean) throws Throwable {
        String stackCacheDir = bean.getStackCacheDir();
        File traceDir = TextUtils.isEmpty(stackCacheDir)
                ? VerbAnrCacheUtil.getAnrCacheDir(bean.getContext()) : new File(stackCacheDir);
        if (!traceDir.isDirectory() && !traceDir.mkdirs()) {
            throw new IOException("Can not create trace dir: " + traceDir);
        }
        nativeInit();
        this.bean = bean;
        anrTraceDirFile = traceDir;
    }

    public File getAnrTraceDirFile() {
        return anrTraceDirFile;
    }

    private static native void nativeInit();

    /** Called by libverbanr's thread after each SIGQUIT. */
    private static void onSignal() {
        VerbAnrHandler handler = instance;
        VerbAnrControlBean bean = handler == null ? null : handler.bean;
        if (bean != null && bean.isEnableDumpStack()) {
            handler.dumpStacks(bean);
        }
    }

    /**
     * Writes the main thread's stack and then the other live threads' to
     * {@code <trace folder>/<stackReadTime>.txt} and tells the listener.
     */
    private void dumpStacks(VerbAnrControlBean bean) {
        long stackReadTime = System.currentTimeMillis();
        Thread mainThread = Looper.getMainLooper().getThread();
        StringBuilder builder = new StringBuilder();
        appendStack(builder, mainThread, mainThread.getStackTrace());
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() != mainThread) {
                appendStack(builder, entry.getKey(), entry.getValue());
            }
        }

        IVerbAnrListener verbAnrListener = bean.getVerbAnrListener();
        File destFile = new File(anrTraceDirFile, stackReadTime + ".txt");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(destFile), "UTF-8")) {
            writer.write(builder.toString());
        } catch (Throwable e) {
            VerbAnrLog.error(LOG_TAG, "dumpStacks() >>> write stack file failed. ", e);
            if (verbAnrListener != null) {
                verbAnrListener.onVerbFailed(new VerbAnrErrorBean(1, e + ":" + e.getMessage()));
            }
            return;
        }

        if (verbAnrListener != null) {
            verbAnrListener.onVerbSuccess(stackReadTime, destFile);
        }
    }

    private static void appendStack(StringBuilder builder, Thread thread, StackTraceElement[] stack) {
        builder.append('"').append(thread.getName()).append("\" tid=").append(thread.getId())
                .append(' ').append(thread.getState()).append('\n');
        for (StackTraceElement element : stack) {
            builder.append("    at ").append(element).append('\n');
        }
        builder.append('\n');
    }
}
