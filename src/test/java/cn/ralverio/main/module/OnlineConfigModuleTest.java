/*
 * Robolectric tests of OnlineConfigModule fetching online parameters from the stub server, which
 * answers /app_params.php with params.properties as a [{key, value}] list sorted by key. They
 * cover lookups with defaults before and after a fetch, a callback registered while the fetch
 * runs, conversion chosen by the default's type, and red-dot matching. They also cover a truncated
 * JSON reply that must store nothing and an empty list that must still be stored. The helper
 * fetch() starts a check and runs the main looper until hasOnlineConfig turns true.
 */
package cn.ralverio.main.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.ralverio.main.Stub;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void fetch() {
        new OnlineConfigModule().checkOnlineConfig(context);
        Stub.waitFor(() -> OnlineConfigModule.hasOnlineConfig(context));
    }

    @Test
    public void fetchesCachesAndGivesTypedValuesAndCallsBack() throws Exception {
        // big is larger than Integer.MAX_VALUE, so only a long lookup can return it.
        Stub.serve(Stub.data("7.1.0", "n=42\nbig=9000000000\nword=abc\nreddot=hotel|flight\n"));
        assertFalse(OnlineConfigModule.hasOnlineConfig(context));
        assertEquals("def", OnlineConfigModule.getOnlineConfig(context, "n", "def"));

        final List<String> called = new ArrayList<String>();
        new OnlineConfigModule().checkOnlineConfig(context);
        // given while the fetch is under way
        OnlineConfigModule.getOnlineConfig(context, "word", null, val -> called.add(val));
        Stub.waitFor(() -> OnlineConfigModule.hasOnlineConfig(context));
        assertEquals("[abc]", called.toString());

        // The default's type decides the result: an Integer default turns "42" into 42, and a Long
        // default gives 9000000000. "abc" with an int default gives the default 7, while a Boolean
        // or null default gives the raw string "42".
        assertEquals(42, OnlineConfigModule.getOnlineConfig(context, "n", 0));
        assertEquals(9000000000L, OnlineConfigModule.getOnlineConfig(context, "big", 0L));
        assertEquals(7, OnlineConfigModule.getOnlineConfig(context, "word", 7));
        assertEquals("42", OnlineConfigModule.getOnlineConfig(context, "n", Boolean.TRUE));
        assertEquals("42", OnlineConfigModule.getOnlineConfig(context, "n", null));
        assertEquals(5, OnlineConfigModule.getOnlineConfig(context, "missing", 5));

        // With reddot "hotel|flight", a name containing one of the |-separated entries counts, as
        // in "xflight1"; "bus" contains neither.
        assertTrue(OnlineConfigModule.isReddotAd(context, "xflight1"));
        assertFalse(OnlineConfigModule.isReddotAd(context, "bus"));
    }

    @Test
    public void emptyListIsCachedAndMalformedJsonCachesNothing() throws Exception {
        // This frees loopback port 80 for a server that always replies with the truncated JSON
        // [{"key":.
        Stub.stop();
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        bad.createContext("/", exchange -> {
            byte[] body = "[{\"key\":".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        try {
            new OnlineConfigModule().checkOnlineConfig(context);
            // Nothing can be waited for here, so the looper runs for 1.5 s before the test checks
            // that nothing was cached.
            Stub.idle(1500);
            assertFalse(OnlineConfigModule.hasOnlineConfig(context));
        } finally {
            // stop(0) releases port 80 at once, so the following Stub.serve can bind it again.
            bad.stop(0);
        }

        // An empty params.properties makes the stub answer []. The fetch still succeeds and stores
        // the empty list, while lookups give their defaults.
        Stub.serve(Stub.data("7.1.0", ""));
        fetch();
        assertNull(OnlineConfigModule.getOnlineConfig(context, "reddot", null));
        assertFalse(OnlineConfigModule.isReddotAd(context, "xflight1"));
    }
}
