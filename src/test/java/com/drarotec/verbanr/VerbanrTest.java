/*
 * Drives the library end to end on Robolectric's application: each test calls Verbanr.init with a
 * bean from builder(), waits for the background start, raises SIGQUIT against its own process and
 * reads what the shared listener put into results. Static state in VerbAnrManager and
 * VerbAnrHandler is cleared before each test, while the native signal handler stays installed.
 * Timed polls stand in for callbacks arriving on other threads.
 */
package com.drarotec.verbanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Log;

import com.drarotec.verbanr.bean.VerbAnrControlBean;
import com.drarotec.verbanr.bean.VerbAnrDataBean;
import com.drarotec.verbanr.bean.VerbAnrErrorBean;
import com.drarotec.verbanr.listener.IVerbAnrListener;
import com.drarotec.verbanr.util.VerbAnrLog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VerbanrTest {

    /**
     * One day in milliseconds, 86,400,000; stack files are named by millisecond time, so 8 * DAY
     * names a file eight days old.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** What the listener got: a File on success, a VerbAnrErrorBean on failure. */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /**
     * Kept so a test can rebuild the expected file name, stackReadTime + ".txt", that dumpStacks
     * used.
     */
    private long successTime;

    private final IVerbAnrListener listener = new IVerbAnrListener() {
        @Override
        public void onVerbFailed(VerbAnrErrorBean errorBean) {
            results.add(errorBean);
        }

        @Override
        public void onVerbSuccess(long stackReadTime, File destFile) {
            successTime = stackReadTime;
            results.add(destFile);
        }
    };

    /** Each test starts from a new manager, as a new process would; libverbanr stays loaded. */
    @Before
    public void newProcessState() throws Exception {
        // The manager's singleton is private, so reflection is the only way to clear it.
        Field field = VerbAnrManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        // Cleared too, or onSignal could reach the previous test's handler and its bean.
        VerbAnrHandler.instance = null;
    }

    private VerbAnrControlBean.Builder builder(File dir, boolean verb) {
        // A null dir leaves the stack cache dir unset, so VerbAnrHandler.init falls back to
        // VerbAnrCacheUtil's default folder.
        return new VerbAnrControlBean.Builder(RuntimeEnvironment.getApplication())
                .setStackCacheDir(dir == null ? null : dir.getPath())
                .setEnableVerb(verb).setVerbAnrListener(listener);
    }

    /** Waits until the background start has installed the signal handler. */
    private static void awaitStarted() throws InterruptedException {
        // Up to 100 tries of 50 ms, about 5 seconds; the trace folder is set only after nativeInit
        // returns, so a non-null value means SIGQUIT is now caught.
        for (int i = 0; i < 100 && (VerbAnrHandler.instance == null
                || VerbAnrHandler.instance.getAnrTraceDirFile() == null); i++) {
            Thread.sleep(50);
        }
        assertTrue("verb started", VerbAnrHandler.instance.getAnrTraceDirFile() != null);
    }

    /** Stands in for the system's ANR signal. */
    private static void sendQuit() throws Exception {
        new ProcessBuilder("kill", "-QUIT", String.valueOf(ProcessHandle.current().pid()))
                .start().waitFor();
    }

    @Test
    public void sigquitWritesStacksMainThreadFirst() throws Exception {
        File dir = new File(temp.getRoot(), "anr");
        Verbanr.init(builder(dir, true).setEnableCollectStack(true).build());
        awaitStarted();
        sendQuit();

        File file = (File) results.poll(5, TimeUnit.SECONDS);
        // Only passes if successTime and the file came from the same callback.
        assertEquals(new File(dir, successTime + ".txt"), file);
        String firstLine = Files.readAllLines(file.toPath()).get(0);
        // dumpStacks writes the main thread first; the trailing space keeps "tid=1" from matching
        // a line with "tid=12".
        assertTrue(firstLine, firstLine.contains(
                "tid=" + Looper.getMainLooper().getThread().getId() + " "));

        VerbAnrDataBean dataBean = Verbanr.getVerbAnrDataBean();
        assertEquals(dir.getAbsolutePath(), dataBean.getTraceDir());
        assertEquals(List.of(file), dataBean.getFiles());
    }

    @Test
    public void sigquitWithoutStackCollectionWritesNothing() throws Exception {
        File dir = new File(temp.getRoot(), "anr");
        Verbanr.init(builder(dir, true).build());
        awaitStarted();
        sendQuit();

        // Waits a second and expects no callback, because the bean never enabled stack collection.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        assertNull(Verbanr.getVerbAnrDataBean());
    }

    @Test
    public void failuresAreLoggedOrReportedWithTheirCode() throws Exception {
        Verbanr.init(null);
        Verbanr.init(new VerbAnrControlBean.Builder(null).setEnableVerb(true).build());
        // Both bad calls fail before any listener exists, so only two error logs under tag "b"
        // show them.
        assertEquals(2, ShadowLog.getLogsForTag("b").stream().filter(l -> l.type == Log.ERROR).count());

        // A trace folder that can't be created fails the background start with code 0.
        File blocker = temp.newFile();
        // blocker is a plain file, so mkdirs under it fails and init throws the IOException.
        Verbanr.init(builder(new File(blocker, "anr"), true).build());
        VerbAnrErrorBean startError = (VerbAnrErrorBean) results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, startError.getCode());
        assertTrue(startError.getMsg(), startError.getMsg().startsWith("java.io.IOException"));

        // The start can be retried; a stack file that can't be written is code 1.
        File dir = temp.newFolder();
        Verbanr.init(builder(dir, true).setEnableCollectStack(true).build());
        awaitStarted();
        // Replacing the folder by a file of the same name makes the FileOutputStream in dumpStacks
        // fail after the start succeeded.
        assertTrue(dir.delete() && dir.createNewFile());
        sendQuit();
        assertEquals(1, ((VerbAnrErrorBean) results.poll(5, TimeUnit.SECONDS)).getCode());
    }

    @Test
    public void initSweepsExpiredStacksWithVerbOnOrOff() throws Exception {
        File defaultDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tktp_anr");
        // The first pass runs with verb off and the default folder, the second with verb on and a
        // custom folder.
        for (File dir : new File[] {defaultDir, temp.newFolder()}) {
            boolean verb = dir != defaultDir;
            dir.mkdirs();
            long now = System.currentTimeMillis();
            File old = new File(dir, (now - 8 * DAY) + ".txt");
            File fresh = new File(dir, now + ".txt");
            assertTrue(old.createNewFile() && fresh.createNewFile());

            Verbanr.init(builder(verb ? dir : null, verb).build());
            // The sweep runs in the background, so this waits up to about 5 seconds for the old
            // file to go.
            for (int i = 0; i < 100 && old.exists(); i++) {
                Thread.sleep(50);
            }
            assertFalse(old.exists());
            // The file named with the current time must survive, so the sweep keeps files that are
            // not yet old enough.
            assertTrue(fresh.exists());
        }
    }

    @Test
    public void versionNameIsTheBuildVersion() {
        assertEquals("1.0.14", Verbanr.getVersionName());
    }

    @Test
    public void logsAtEachLevelWithFormattedMessage() {
        Throwable throwable = new Throwable();
        VerbAnrLog.info("t", "count %d", 3);
        VerbAnrLog.debug("t", "100%");
        VerbAnrLog.warn("t", "w", throwable);
        VerbAnrLog.error("t", "e");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t");
        long threadId = Thread.currentThread().getId();
        assertEquals(Log.INFO, logs.get(0).type);
        // Each message gets " threadId: " and the calling thread's id appended after formatting,
        // so "%d" with 3 becomes "count 3".
        assertEquals("count 3 threadId: " + threadId, logs.get(0).msg);
        assertEquals(Log.DEBUG, logs.get(1).type);
        // With no arguments the "%" stays as written.
        assertEquals("100% threadId: " + threadId, logs.get(1).msg);
        assertEquals(Log.WARN, logs.get(2).type);
        assertEquals(throwable, logs.get(2).throwable);
        assertEquals(Log.ERROR, logs.get(3).type);
    }
}
