package com.drarotec.verbanr;

import com.drarotec.verbanr.bean.VerbAnrControlBean;
import com.drarotec.verbanr.bean.VerbAnrErrorBean;
import com.drarotec.verbanr.listener.IVerbAnrListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, on Robolectric's application: not a test, it prints and asserts nothing.
 * Run it with {@code mvn -B test -Dtest=VerbAnrExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class VerbAnrExample {

    @Test
    public void run() throws Exception {
        final CountDownLatch answered = new CountDownLatch(1);
        final File[] stackFile = new File[1];
        VerbAnrControlBean bean = new VerbAnrControlBean.Builder(RuntimeEnvironment.getApplication())
                .setEnableVerb(true)
                .setEnableCollectStack(true)
                .setVerbAnrListener(new IVerbAnrListener() {
                    @Override
                    public void onVerbFailed(VerbAnrErrorBean errorBean) {
                        System.out.println("onVerbFailed: " + errorBean.getCode() + " " + errorBean.getMsg());
                        answered.countDown();
                    }

                    @Override
                    public void onVerbSuccess(long stackReadTime, File destFile) {
                        System.out.println("onVerbSuccess: " + stackReadTime + " " + destFile);
                        stackFile[0] = destFile;
                        answered.countDown();
                    }
                })
                .build();
        Verbanr.init(bean);

        // kill -QUIT stands in for the system's ANR signal; init runs in the background, so send
        // it again until the listener answers. The main thread stays blocked meanwhile, as in an ANR.
        String pid = String.valueOf(ProcessHandle.current().pid());
        for (int i = 0; i < 20 && answered.getCount() > 0; i++) {
            new ProcessBuilder("kill", "-QUIT", pid).start().waitFor();
            answered.await(250, TimeUnit.MILLISECONDS);
        }

        System.out.println("version: " + Verbanr.getVersionName());
        System.out.println("data: " + Verbanr.getVerbAnrDataBean());
        if (stackFile[0] != null) {
            Files.readAllLines(stackFile[0].toPath()).stream().limit(12).forEach(System.out::println);
        }
    }
}
