/*
 * Exercises the JavaScript bridge that Main registers on its WebView under the name TIANQU. Each
 * test calls the bridge's methods directly, as the page would, and checks the JSON each call hands
 * back to the page. Setup serves the default data and records package version 2 as installed, so
 * Main opens its local index. It then fetches the bridge from the shadow WebView. The tests cover
 * HTTP requests and abort, downloads, Base64 images, cache and settings, logging and ad links.
 */
package cn.ralverio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JSInvokeTest {
    private Main main;
    private WebView web;
    private ShadowWebView shadowWeb;
    private JSInvoke bridge;

    @Before
    public void setUp() throws Exception {
        Stub.serve(Stub.DEFAULT_DATA);
        // With package version 2 recorded and package 2 in the default data, MainTest shows Main
        // loads the local index without a download.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPre", 0).edit().putString("ctripver", "2").commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
        web = (WebView) main.findViewById(R.id.webView);
        shadowWeb = shadowOf(web);
        // String.valueOf turns a null URL into the text null, so the wait can run before anything
        // has loaded.
        Stub.waitFor(() -> String.valueOf(shadowWeb.getLastLoadedUrl()).endsWith(Main.INDEX));
        bridge = (JSInvoke) shadowWeb.getJavascriptInterface("TIANQU");
    }

    @Test
    public void httpRequestCallsBackWithBodyAndCookiesAndAbortCallsBack() {
        // The path is appended to the host, and the parameters show the query encoding: a=1 stays,
        // b without an equals sign becomes b=, and c=d= keeps everything after the first equals
        // sign as its value, giving ?a=1&b=&c=d=. The header JSON arrives as the line X-Token:
        // abc.
        bridge.app_send_HTTP_pipe_request("http://update.example", "/echo", "GET", "{\"X-Token\":\"abc\"}",
                new String[] {"a=1", "b", "c=d="}, true, "1");
        JSONObject response = Stub.pageCallback(web);
        assertEquals("app_send_HTTP_pipe_request", response.getString("tagName"));
        JSONObject result = response.getJSONObject("param");
        assertEquals(200, result.getIntValue("statusCode"));
        assertEquals("1", result.getString("sequenceId"));
        assertTrue(result.getString("responseString").startsWith("GET /echo?a=1&b=&c=d= HTTP/1.1"));
        assertTrue(result.getString("responseString").contains("X-Token: abc"));
        // The server's cookies come back as a JSON object string of name to value.
        assertEquals("{\"echo\":\"1\"}", result.getString("responseCookie"));

        // Aborting calls the page's pipe callback through a javascript: URL that carries only the
        // sequence id.
        bridge.app_abort_HTTP_pipe_request("1");
        Stub.idle(0);
        assertEquals("javascript:__TIANQU_HTTP_pipe_request_callback__('1')", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void postReachesServerAndFailuresCallBackFaild() throws Exception {
        // With POST the full address may be the first argument and the path null. The parameters
        // go in the body, not the query: the echoed request ends with a blank line and then a=1.
        bridge.app_send_HTTP_pipe_request("http://update.example/echo", null, "POST", "{\"X-Token\":\"abc\"}",
                new String[] {"a=1"}, true, "2");
        String echoed = Stub.pageCallback(web).getJSONObject("param").getString("responseString");
        assertTrue(echoed.startsWith("POST /echo HTTP/1.1"));
        assertTrue(echoed.contains("X-Token: abc"));
        assertTrue(echoed.endsWith("\r\n\r\na=1"));

        // A 404 still produces a callback, with error_code request_faild and the status code kept
        // in param.
        bridge.app_send_HTTP_pipe_request("http://update.example", "/missing", "GET", "", null, true, "3");
        JSONObject response = Stub.pageCallback(web);
        assertEquals("request_faild", response.getString("error_code"));
        assertEquals(404, response.getJSONObject("param").getIntValue("statusCode"));

        // A file name that climbs out of the download folder gets the callback download_faild.
        // After 300 ms more, no file exists one folder up.
        bridge.app_download_data("http://update.example/packages/2.zip", "../evil.zip", true, true, "5");
        response = Stub.pageCallback(web);
        assertEquals("download_faild", response.getString("error_code"));
        Stub.idle(300);
        assertFalse(new File(main.getFilesDir(), "evil.zip").exists());

        // createNewFile succeeds only because the download folder already exists here;
        // clearDownlaod must then remove that folder with its contents.
        assertTrue(new File(main.getFilesDir(), "download/x").createNewFile());
        bridge.clearDownlaod();
        assertFalse(new File(main.getFilesDir(), "download").exists());
    }

    @Test
    public void downloadSavesIntoDownloadFolder() throws Exception {
        // The file is saved under files/download with the given name, savedPath carries its
        // absolute path, and its bytes match the served package.
        bridge.app_download_data("http://update.example/packages/2.zip", "p.zip", true, true, "4");
        JSONObject response = Stub.pageCallback(web);
        assertEquals("app_download_data", response.getString("tagName"));
        File saved = new File(main.getFilesDir(), "download/p.zip");
        assertEquals(saved.getAbsolutePath(), response.getJSONObject("param").getString("savedPath"));
        assertArrayEquals(Files.readAllBytes(MainTest.PACKAGE_2.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void imageCallsBackWithBase64AndContentType() throws Exception {
        // Any URL works for the image call: a zip is fetched here, and contentType reports the
        // server's type, application/zip.
        bridge.getImageBase64("http://update.example/packages/2.zip", true, "6");
        JSONObject result = Stub.pageCallback(web).getJSONObject("param");
        assertArrayEquals(Files.readAllBytes(MainTest.PACKAGE_2.toPath()), Base64.getMimeDecoder().decode(result.getString("base64")));
        assertEquals("application/zip", result.getString("contentType"));
    }

    @Test
    public void settingsClearCacheAndLog() throws Exception {
        // The path is built by plain string concatenation, matching the location that clearCache
        // is expected to delete.
        File appCache = new File(main.getFilesDir().getAbsolutePath() + "web_cacahe");
        File webviewCache = new File(main.getCacheDir(), "webviewCache");
        assertTrue(appCache.mkdirs() && webviewCache.mkdirs()
                && new File(appCache, "x").createNewFile() && new File(webviewCache, "x").createNewFile());
        bridge.clearCache();
        assertFalse(appCache.exists() || webviewCache.exists());

        // App cache starts enabled, so the later false shows that setAppCacheEnabled took effect.
        assertTrue(((RoboWebSettings) web.getSettings()).getAppCacheEnabled());
        bridge.setCacheMode(WebSettings.LOAD_NO_CACHE);
        bridge.setAppCacheEnabled(false);
        Stub.idle(0);
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertFalse(((RoboWebSettings) web.getSettings()).getAppCacheEnabled());
        bridge.log("from the page");
        // The page's log text reaches the Android log as the first entry under the bridge's log
        // tag.
        assertEquals("from the page", ShadowLog.getLogsForTag("8684train.web").get(0).msg);
    }

    @Test
    public void adClickOpensWebOnHotelOrFlightPage() {
        // ad_click takes an index: 0 opens the hotel page and 3 opens the flight page in Web, each
        // with its URL in the url extra. The final null shows that each click starts exactly one
        // activity.
        bridge.ad_click(0);
        Intent hotel = shadowOf(main).getNextStartedActivity();
        assertEquals(Web.class.getName(), hotel.getComponent().getClassName());
        assertEquals("http://touch.qunar.com/h5/hotel/?bd_source=8684_touch", hotel.getStringExtra("url"));
        bridge.ad_click(3);
        Intent flight = shadowOf(main).getNextStartedActivity();
        assertEquals("http://touch.qunar.com/h5/flight/?bd_source=8684_touch", flight.getStringExtra("url"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Building Web from the flight intent shows that it loads exactly the url extra.
        Web page = Robolectric.buildActivity(Web.class, flight).setup().get();
        assertEquals(flight.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
