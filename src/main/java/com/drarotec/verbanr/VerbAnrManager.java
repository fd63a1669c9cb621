/*
 * Starts ANR capture once per process. init checks the control bean, queues a sweep that deletes
 * expired stack files, and then, if capture is enabled, loads the native library and initializes a
 * shared VerbAnrHandler on a background thread while holding LOCK. The started flag stops repeat
 * starts, and it is cleared on failure so that a later init can try again. getDataBean reads the
 * handler's trace directory and wraps the files it finds there, so it only sees files after the
 * handler has been initialized.
 */
package com.drarotec.verbanr;

import android.text.TextUtils;

import com.drarotec.verbanr.bean.VerbAnrControlBean;
import com.drarotec.verbanr.bean.VerbAnrDataBean;
import com.drarotec.verbanr.bean.VerbAnrErrorBean;
import com.drarotec.verbanr.listener.IVerbAnrListener;
import com.drarotec.verbanr.util.FileUtil;
import com.drarotec.verbanr.util.VerbAnrLog;
import com.drarotec.verbanr.util.ThreadUtil;

import java.io.File;
import java.util.List;

public class VerbAnrManager {

    private static final String LOG_TAG = "b";

    private static final Object LOCK = new Object();

    /**
     * Volatile so that double-checked locking publishes a fully constructed instance to other
     * threads.
     */
    private static volatile VerbAnrManager instance;

    /** Verb ANR Handler. */
    private VerbAnrHandler verbAnrHandler;

    /** Is ANR Verb started? */
    private volatile boolean started;

    /** Is native verb library loaded ? */
    private volatile boolean libraryLoaded;

    public static VerbAnrManager getInstance() {
        // The second null check, made inside the lock, stops two racing threads from each building
        // an instance.
        if (instance == null) {
            synchronized (VerbAnrManager.class) {
                if (instance == null) {
                    instance = new VerbAnrManager();
                }
            }
        }

        return instance;
    }

    public void init(VerbAnrControlBean bean) {
        try {
            logVersion();

            // A null bean or Context throws here; the outer catch logs it and resets started, and
            // no cleanup is queued and no listener is called.
            checkBean(bean) ;
            // The expiry sweep is queued before the enable check, so old stack files are deleted
            // even when capture is switched off.
            handleStackFiles(bean) ;

            if (!bean.isEnableVerb()) {
                VerbAnrLog.debug(LOG_TAG, "init() >>> not enable verb.") ;

                return;
            }

            // After a successful start, later init calls return here, and the bean they pass is
            // ignored.
            if (started) {
                return;
            }

            // 标识为已启动
            started = true;

            // The native load and handler setup run off the caller's thread, so their errors reach
            // the caller only through the listener.
            ThreadUtil.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (LOCK) {
                            // 加载Verb库
                            loadNativeLibrary();

                            // 初始化HANDLER
                            initHandler(bean) ;
                        }

                    } catch (Throwable e) {
                        // started is reset so that a later init call can retry; the listener gets
                        // error code 0 and the throwable's text.
                        VerbAnrLog.error(LOG_TAG, "startVerb() >>> init verb anr failed. ", e) ;

                        // 启动ANR VERB失败
                        started = false;

                        // 通知失败回调
                        IVerbAnrListener verbAnrListener = bean.getVerbAnrListener() ;
                        if (verbAnrListener != null) {
                            verbAnrListener.onVerbFailed(new VerbAnrErrorBean(0, e + ":" + e.getMessage())) ;
                        }
                    }
                }
            });

        } catch (Throwable e) {
            VerbAnrLog.error(LOG_TAG, "startVerb() >>> Start verb anr failed. ", e) ;

            // 启动ANR VERB失败
            started = false;
        }
    }

    /**
     * 获取数据.
     */
    public synchronized VerbAnrDataBean getDataBean() {

        // The result stays null, not an empty bean, when no files are found or any error is
        // thrown.
        VerbAnrDataBean outBean = null ;
        try {
            // 堆栈保存目录
            String dirPath = "" ;
            // dirPath stays empty until the handler exposes a trace directory.
            if (verbAnrHandler != null && verbAnrHandler.getAnrTraceDirFile() != null) {
                dirPath = verbAnrHandler.getAnrTraceDirFile().getAbsolutePath() ;
            }

            // 所有堆栈文件
            List<File> fileList = FileUtil.listFiles(dirPath) ;

            if (!fileList.isEmpty()) {
                outBean = new VerbAnrDataBean(dirPath, fileList) ;
            }

        } catch (Throwable e) {
            VerbAnrLog.error(LOG_TAG, "getVerbAnrDataBean() >>> failed.", e) ;
        }

        return outBean;
    }

    /**
     * 检查参数bean.
     */
    private void checkBean(VerbAnrControlBean bean) throws IllegalArgumentException {
        if (bean == null) {
            throw new IllegalArgumentException("VerbAnrControlBean can not be null.") ;
        }
        if (bean.getContext() == null) {
            throw new IllegalArgumentException("Context cant not be null.") ;
        }
    }

    /**
     * 加载NATIVE库.
     */
    private void loadNativeLibrary() {
        // Once a load has been attempted, later calls skip System.loadLibrary.
        if (libraryLoaded) {
            return;
        }

        libraryLoaded = true;
        System.loadLibrary("verbanr");
    }

    /**
     * 初始化HANDLER.
     */
    private void initHandler(VerbAnrControlBean bean) throws Throwable {
        // The handler is created once and published through VerbAnrHandler.instance, but
        // init(bean) runs again on every call.
        if (verbAnrHandler == null) {
            verbAnrHandler = new VerbAnrHandler();
            VerbAnrHandler.instance = verbAnrHandler;
        }

        verbAnrHandler.init(bean);
    }

    /**
     * 处理堆栈文件.
     * 删除已到期的堆栈文件
     */
    private void handleStackFiles(final VerbAnrControlBean bean) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String stackCacheDir = bean.getStackCacheDir() ;
                    // An empty directory from the bean falls back to the cache folder under the
                    // app's cache directory.
                    if (TextUtils.isEmpty(stackCacheDir)) {
                        File stackDir = VerbAnrCacheUtil.getAnrCacheDir(bean.getContext()) ;
                        if (stackDir != null) {
                            stackCacheDir = stackDir.getAbsolutePath() ;
                        }
                    }

                    // 堆栈文件有效时间
                    long stackValidTime = bean.getStackValidTime() ;

                    VerbAnrLog.info(LOG_TAG, "handleStackFiles() >>> stackCacheDir: %s, stackValidTime: %s", stackCacheDir, stackValidTime) ;

                    // 文件缓存目录
                    List<File> stackFileList= FileUtil.listFiles(stackCacheDir) ;

                    // 遍历目录，删除老文件
                    for (File file : stackFileList) {
                        // 文件名前缀为时间戳
                        String fileName = file.getName().split("\\.")[0] ;
                        // The part of the name before the first dot must be a millisecond
                        // timestamp, so "1000.txt" gives 1000.
                        long fileTimeStamp = Long.parseLong(fileName) ;

                        // 文件是否过期? true:过期
                        boolean isExpiredFile = (System.currentTimeMillis() - fileTimeStamp >= stackValidTime);

                        VerbAnrLog.info(LOG_TAG, "handleStackFiles() >>> file name: %s, isExpired: %s, currentTimeStamp: %s", fileName, isExpiredFile, System.currentTimeMillis()) ;

                        // 文件过期了，删除
                        if (isExpiredFile) {
                            file.delete() ;
                        }
                    }

                } catch (Throwable e) {
                    // Any exception, including a name that does not parse as a number, ends the
                    // whole sweep and is only logged.
                    VerbAnrLog.error(LOG_TAG, "handleStackFiles() >>> ", e) ;
                }
            }
        }) ;
    }

    /**
     * 输出版本信息.
     */
    private void logVersion() {
        // The version is logged on every init call, before the bean is checked.
        VerbAnrLog.info(LOG_TAG, "----------------------- v" + BuildInfo.VERSION_NAME + " -----------------------") ;

    }
}
