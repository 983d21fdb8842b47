/*
 * Tests Main, the screen that shows the locally installed web-app package. startMain records the
 * installed package version in the sharedPre preferences, builds Main and waits until the WebView
 * loads the index file under files/html. The tests then check unpacking, downloading newer
 * packages into train.zip and handling failures. They also cover link mapping, the progress dialog
 * and page callbacks, back-key handling, JavaScript alerts, and the version dialog in both Main
 * and Test.
 */
package cn.ralverio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Package 2 from the default data; the other test classes compare downloaded bytes against it.
     */
    static final File PACKAGE_2 = new File(Stub.DEFAULT_DATA, "packages/2.zip");
    private final Context app = RuntimeEnvironment.getApplication();
    private final String base = app.getFilesDir().getAbsolutePath() + "/html";
    private final File index = new File(base + Main.INDEX);
    /**
     * Downloaded packages are written here before being unpacked.
     */
    private final File trainZip = new File(app.getFilesDir(), "train.zip");
    private WebView web;
    private ShadowWebView shadowWeb;

    @Before
    public void setUp() throws Exception {
        Stub.serve(Stub.DEFAULT_DATA);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sharedPre", Context.MODE_PRIVATE);
    }

    /** Starts Main, the web-app package version ctripver installed, and waits for its index. */
    private Main startMain(String ctripver) {
        prefs().edit().putString("ctripver", ctripver).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        web = (WebView) main.findViewById(R.id.webView);
        shadowWeb = shadowOf(web);
        Stub.waitFor(() -> ("file://" + index).equals(shadowWeb.getLastLoadedUrl()));
        return main;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void firstStartUnpacksAssetThenDownloadsAndUnpacksNewerPackage() throws Exception {
        // Version 0 means nothing is installed. Main unpacks the bundled package, finds package 2
        // on the server, downloads it into train.zip, unpacks it and records 2.
        startMain("0");
        assertEquals("2", prefs().getString("ctripver", null));
        assertArrayEquals(Files.readAllBytes(PACKAGE_2.toPath()), Files.readAllBytes(trainZip.toPath()));
        assertTrue(read(index).contains("火车票 2"));
    }

    @Test
    public void noNewerPackageLoadsLocalIndexWithoutDownloadAndNewAppVersionUnpacksAgain() throws Exception {
        startMain("2");
        // With version 2 already recorded, no download happens, and the heading lacks the 2 that
        // package 2 adds.
        assertTrue(read(index).contains("火车票</h1>"));

        File old = new File(base, "old");
        Files.write(old.toPath(), "old".getBytes());
        // An older recorded app version makes Main clear files/html, unpack again and record the
        // current version, 7.1.0.
        prefs().edit().putString("AppVer", "7.0.0").commit();
        startMain("2");
        assertEquals("7.1.0", prefs().getString("AppVer", null));
        assertFalse(old.exists());
        assertTrue(read(index).contains("火车票</h1>"));
    }

    @Test
    public void packageThatFailsOrServerDownToastsAndLoadsLocalIndex() throws Exception {
        // In this data, package 3 is first a folder, so that start cannot get a package. It is
        // then a file that is not a zip, so unpacking fails with a toast. Neither start raises
        // ctripver above 0.
        File data = Stub.data("7.1.0", "");
        File zip = new File(data, "packages/3.zip");
        zip.mkdirs();
        Stub.serve(data);
        startMain("0");
        zip.delete();
        Files.write(zip.toPath(), "not a zip".getBytes());
        startMain("0");
        assertEquals("解压失败", ShadowToast.getTextOfLatestToast());
        // The progress dialog must be closed even when unpacking fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", prefs().getString("ctripver", "0"));
        // With the server stopped, startMain still returns, which shows that Main falls back to
        // the local index.
        Stub.stop();
        startMain("0");
    }

    @Test
    public void navigationMapsLinksClosesProgressOnIndexAndCallsBackEachNewLocalPage() {
        Main main = startMain("2");
        WebViewClient client = shadowWeb.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "ctripbase:///webapp/train/list.html"));
        assertEquals("file://" + base + "/webapp/train/list.html", shadowWeb.getLastLoadedUrl());
        // The site's train address maps to the local index with #index appended. Any other http
        // link opens in Web, with the address in the url extra.
        client.shouldOverrideUrlLoading(web, "http://m.ctrip.com/webapp/train/");
        assertEquals("file://" + index + "#index", shadowWeb.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://other.example/a");
        assertEquals("http://other.example/a", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        // The first dialog shown is Main's progress dialog; it closes once the index itself
        // finishes loading.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress.isShowing());
        web.loadUrl("file://" + index);
        client.onPageFinished(web, "file://" + index);
        assertFalse(progress.isShowing());
        Stub.idle(0);
        // Finishing the plain index calls the page's init callback. After the #list page finishes,
        // no javascript: call follows, so the last load stays the page URL.
        assertEquals("javascript:window.app.callback({'tagname':'init_member_H5_info'})", shadowWeb.getLastLoadedUrl());

        web.loadUrl("file://" + index + "#list");
        client.onPageFinished(web, "file://" + index + "#list");
        Stub.idle(0);
        assertEquals("file://" + index + "#list", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void backCallsPageOnLocalPagesElseGoesBackOrAsksBeforeExitAndAlertConfirms() {
        Main main = startMain("2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // On a local page, back goes to the page's return-key callback, guarded with && so it does
        // nothing when the page defines none.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:window.__ctrip_train_return_key_callback && window.__ctrip_train_return_key_callback();",
                shadowWeb.getLastLoadedUrl());

        // On another page, back first uses WebView history. With no history left, the first press
        // only shows a press-again toast and the second press finishes the activity.
        web.loadUrl("http://other.example/");
        shadowWeb.setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowWeb.getGoBackInvocations());
        shadowWeb.setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());

        final boolean[] confirmed = {false};
        // This JsResult reports confirm or cancel through the lambda. onJsAlert shows the message
        // in an AlertDialog, and pressing the positive button confirms the result.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowWeb.getWebChromeClient().onJsAlert(web, "file://" + index, "你好", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你好", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.idle(0);
        assertTrue(confirmed[0]);
    }

    @Test
    public void downloadFetchesPackageIntoTrainZip() throws Exception {
        Main main = startMain("2");
        byte[] expected = Files.readAllBytes(PACKAGE_2.toPath());
        // download writes the fetched bytes into train.zip; the test waits until the file reaches
        // the package's size before comparing bytes.
        main.download("http://update.example/packages/2.zip", true);
        Stub.waitFor(() -> trainZip.length() == expected.length);
        assertArrayEquals(expected, Files.readAllBytes(trainZip.toPath()));

        Files.write(trainZip.toPath(), "old".getBytes());
        // Test's download replaces the old bytes in the same train.zip with the served package.
        Robolectric.buildActivity(cn.ralverio.main.Test.class).setup().get().download("http://update3.8684.cn/packages/2.zip", true);
        Stub.waitFor(() -> trainZip.length() == expected.length);
        assertArrayEquals(expected, Files.readAllBytes(trainZip.toPath()));
    }

    @Test
    public void mainAndTestOfferNewerAppVersionOnCreate() {
        // Main and Test each offer version 7.2.0 when created, with two change notes joined by a
        // newline. Resetting the shown dialogs between them keeps the first screen's dialog from
        // satisfying the second wait.
        for (Class<? extends android.app.Activity> screen : new Class[] {Main.class, cn.ralverio.main.Test.class}) {
            ShadowDialog.reset();
            Robolectric.buildActivity(screen).setup();
            Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "发现新版本v7.2.0".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertEquals("修复已知问题\n优化购票流程", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }
}
