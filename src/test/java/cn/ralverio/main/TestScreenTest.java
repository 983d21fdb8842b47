/*
 * Robolectric tests of the cn.ralverio.main.Test activity. They press its buttons and call its
 * "TIANQU" JavaScript bridge, with the stub server that setUp starts through Stub.serve answering
 * the network requests. Each test gets a newly built activity, and results are read from the
 * WebView's shadow, the shared preferences and the latest toast.
 */
package cn.ralverio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {
    private cn.ralverio.main.Test screen;
    private EditText url;
    private WebView web;
    private ShadowWebView shadowWeb;

    @Before
    public void setUp() throws Exception {
        // This runs before buildActivity(...).setup(), which takes the activity through create,
        // start and resume, so the connected Wi-Fi network and the server already exist at that
        // point.
        Stub.serve(Stub.DEFAULT_DATA);
        screen = Robolectric.buildActivity(cn.ralverio.main.Test.class).setup().get();
        url = (EditText) screen.findViewById(R.id.edt_url);
        web = (WebView) screen.findViewById(R.id.webView);
        shadowWeb = shadowOf(web);
    }

    @Test
    public void goLoadsTheFieldAndCleanClearsCaches() throws Exception {
        assertEquals("file://" + Environment.getExternalStorageDirectory() + "/tianqu/ctrip/webapp/train/index.html",
                url.getText().toString());
        assertEquals("file:///android_asset/test.html", shadowWeb.getLastLoadedUrl());
        url.setText("http://other.example/page");
        screen.findViewById(R.id.btn_go).performClick();
        assertEquals("http://other.example/page", shadowWeb.getLastLoadedUrl());

        // No separator is added, so this directory sits beside getFilesDir() rather than inside
        // it; the clean button is expected to remove it together with its contents.
        File appCache = new File(screen.getFilesDir().getAbsolutePath() + "web_cacahe");
        // Both calls must succeed, so the exists check below shows a deletion and not a directory
        // that was never made.
        assertTrue(appCache.mkdirs() && new File(appCache, "x").createNewFile());
        screen.findViewById(R.id.btn_clean).performClick();
        assertFalse(appCache.exists());
        assertEquals("已清空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressesUnpackZipUrlAndUpdatePackage() {
        SharedPreferences prefs = screen.getSharedPreferences("sharedPre", 0);
        String unpacked = "file://" + screen.getFilesDir() + "/html/train/res/html/index.html";
        File index = new File(screen.getFilesDir(), "html" + Main.INDEX);

        url.setText("http://update3.8684.cn/packages/2.zip");
        screen.findViewById(R.id.btn_clean).performLongClick();
        // waitFor keeps running the main looper so the download's callbacks can post; it throws
        // AssertionError after 10 s.
        Stub.waitFor(() -> url.getText().toString().equals(unpacked));
        assertTrue(index.exists());
        assertEquals("0", prefs.getString("ctripver", null));

        // With ctripver "0" and packages/2.zip the newest package, the server's
        // compareVersions("2", "0") is positive, so this long press offers and installs version 2.
        screen.findViewById(R.id.btn_go).performLongClick();
        Stub.waitFor(() -> "2".equals(prefs.getString("ctripver", null)));
        assertEquals("解压成功", ShadowToast.getTextOfLatestToast());

        // Now compareVersions("2", "2") is 0, the server answers update false, and a toast reports
        // the current version.
        screen.findViewById(R.id.btn_go).performLongClick();
        Stub.waitFor(() -> "没有更新，当前版本：2".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ownBridgeRequestsDownloadsAndImages() {
        // This is the object the activity registered with addJavascriptInterface; the test calls
        // its methods directly, as page script would.
        cn.ralverio.main.Test.JSInvoke bridge = (cn.ralverio.main.Test.JSInvoke) shadowWeb.getJavascriptInterface("TIANQU");
        // The value of "a=1=" contains '=', so it must arrive percent-encoded. /echo answers with
        // the raw request head and body and sets the cookie echo=1, which comes back as
        // responseCookie {"echo":"1"}. "1" is the request id that the abort below reuses.
        bridge.app_send_HTTP_pipe_request("http://update.example", "/echo", "POST", "{\"X-Token\":\"abc\"}",
                new String[] {"a=1="}, true, "1");
        // pageCallback then loads about:blank, so the next call waits for a new callback instead
        // of matching this one.
        JSONObject result = Stub.pageCallback(web).getJSONObject("param");
        assertEquals(200, result.getIntValue("statusCode"));
        assertTrue(result.getString("responseString").contains("X-Token: abc"));
        assertTrue(result.getString("responseString").endsWith("a=1%3D"));
        assertEquals("{\"echo\":\"1\"}", result.getString("responseCookie"));

        bridge.app_download_data("http://update.example/packages/2.zip", "p.zip", true, true, "2");
        assertEquals(new File(screen.getFilesDir(), "download/p.zip").getAbsolutePath(),
                Stub.pageCallback(web).getJSONObject("param").getString("savedPath"));

        bridge.getImageBase64("http://update.example/packages/2.zip", true, "4");
        // The stub server picks the type from the file name, and guessContentTypeFromName maps
        // .zip to application/zip.
        assertEquals("application/zip", Stub.pageCallback(web).getJSONObject("param").getString("contentType"));

        bridge.app_abort_HTTP_pipe_request("1");
        // idle's do-while always runs the looper at least once, so idle(0) still lets the posted
        // abort callback, carrying only the quoted id, load.
        Stub.idle(0);
        assertEquals("javascript:__TIANQU_HTTP_pipe_request_callback__('1')", shadowWeb.getLastLoadedUrl());
    }
}
