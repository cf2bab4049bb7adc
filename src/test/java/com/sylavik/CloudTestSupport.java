package com.sylavik;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sylavik.cloud.CloudClient;
import com.sylavik.cloud.tpl.TplManager;
import com.sylavik.stub.CloudServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Shared pieces of the hotel cloud tests. */
public final class CloudTestSupport {
    private CloudTestSupport() {
    }

    /**
     * Runs the main looper until every template update task queued so far has ended and its
     * onPostExecute has stopped the task's HttpServer, so no task outlives its test.
     */
    public static boolean waitForUpdates(AppHost host, long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        long end = System.currentTimeMillis() + ms;
        while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            if (host != null) host.pump(1);
            else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getCount() == 0;
    }

    /**
     * Statics that a new process would start afresh but the shared test JVM keeps: template
     * language, the once-per-process repair, the last progress sent and the intent extras.
     */
    public static void freshProcess() throws Exception {
        // an update task another test left running would act on this test's app: let it end first
        // (this app's own task is queued only once the main looper runs)
        CountDownLatch idle = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(60, TimeUnit.SECONDS);
        TplManager.mTplItems.clear();
        set(TplManager.class, "_lang", "");
        set(TplManager.class, "_fixed", false);
        set(CloudClient.class, "last_progress", -1);
        set(Class.forName("com.sylavik.metotv.activity.MainActivity"), "mTplUpdated", false);
        Field f = HassApp.class.getDeclaredField("mParams");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    private static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** A copy of stubs/cloud-data that a test may change. */
    public static File copyCloudData(File to) throws IOException {
        Path from = new File("stubs/cloud-data").toPath();
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to;
    }

    public static boolean requested(CloudServerStub cloud, int from, String part) {
        return cloud.requests().subList(from, cloud.requests().size()).stream().anyMatch(r -> r.contains(part));
    }

    public static void write(File data, String name, String text) throws IOException {
        Files.write(new File(data, name).toPath(), text.getBytes("UTF-8"));
    }
}
