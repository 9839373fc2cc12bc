package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.toolbox.RequestFuture;

import galralio.HttpsUriBuilders;

import java.io.IOException;
import java.util.concurrent.Callable;

/** Starts an ApiServer for a test, points the app's hosts at it, and lets Volley deliver. */
public final class LocalApi {

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer(0);
        System.setProperty(HttpsUriBuilders.SERVER_PROPERTY, server.url());
        return server;
    }

    public static void stop(ApiServer server) {
        System.clearProperty(HttpsUriBuilders.SERVER_PROPERTY);
        server.stop();
    }

    /** Idles the main looper, where Volley delivers, until done holds; at most 10 s. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static <T> T await(RequestFuture<T> future) throws Exception {
        idleUntil(future::isDone);
        return future.get();
    }

    public interface Job {
        void run() throws Exception;
    }

    /** Runs a blocking job (as a sync adapter's thread would) while the main looper idles. */
    public static void runBlocking(Job job) throws Exception {
        Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        idleUntil(() -> !worker.isAlive());
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
