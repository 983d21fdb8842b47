package cn.ralverio.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The stub update/config server for tests, and waiting on the main looper while the network runs.
 */
public class Stub {
    public static final File DEFAULT_DATA = new File("stubs/data");
    private static StubServer server;
    private static File dataDir;

    /**
     * Sets the network on every call, even when the running server is kept, so each test's
     * application is online.
     */
    public static void serve(File dir) throws IOException {
        // A connected Wi-Fi network, as a device has (Robolectric's default one has no type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // File.equals compares paths, so a new folder from data() always restarts the server.
        if (server != null && dir.equals(dataDir)) {
            return;
        }
        // Only one server can hold port 80.
        stop();
        server = StubServer.start(dir);
        dataDir = dir;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A data folder of its own: app.properties with this app version, params.properties as given. */
    public static File data(String appVer, String params) throws IOException {
        File dir = Files.createTempDirectory("stubdata").toFile();
        Files.write(new File(dir, "app.properties").toPath(), ("ver=" + appVer).getBytes());
        Files.write(new File(dir, "params.properties").toPath(), params.getBytes());
        return dir;
    }

    /** Waits for the bridge's call of the page's __TIANQU_HTTP_pipe_request_callback__ and gives its argument. */
    public static JSONObject pageCallback(WebView web) {
        String prefix = "javascript:__TIANQU_HTTP_pipe_request_callback__(";
        // String.valueOf turns a null URL, before anything has loaded, into "null" instead of
        // throwing.
        waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        String url = shadowOf(web).getLastLoadedUrl();
        // Blanks the page so the next call waits for a new callback instead of finding this one
        // again.
        web.loadUrl("about:blank");
        // Cuts the prefix and the closing parenthesis, leaving the JSON argument.
        return JSON.parseObject(url.substring(prefix.length(), url.length() - 1));
    }

    /** Runs the main looper until cond holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
    }

    /** Runs the main looper for about ms milliseconds, its clock keeping pace with real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each slice moves the looper clock 10 ms and sleeps 10 ms, so delayed posts and network
        // threads keep pace; an ms of 0 still runs one slice.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
