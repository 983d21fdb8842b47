/*
 * Tests MainActivity, the portal screen. It checks which site the screen opens and how its WebView
 * client routes payment schemes and site links. It also covers the progress bar, SSL errors and
 * the back key, plus the banner, promo-code copy and version dialog that the online config drives.
 * Each test serves data first. cacheConfig swaps in other data and waits until OnlineConfigModule
 * reports a stored config.
 */
package cn.ralverio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ralverio.main.module.OnlineConfigModule;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Stub.serve(Stub.DEFAULT_DATA);
    }

    /**
     * Called before start() in the banner tests, so the stored config is already in place when the
     * activity is created.
     */
    private static void cacheConfig(File data) throws Exception {
        Stub.serve(data);
        new OnlineConfigModule().checkOnlineConfig(RuntimeEnvironment.getApplication());
        Stub.waitFor(() -> OnlineConfigModule.hasOnlineConfig(RuntimeEnvironment.getApplication()));
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void portalLoadsSiteRoutesLinksAndGoesBack() {
        MainActivity main = start();
        WebView web = (WebView) main.findViewById(R.id.webView);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("http://m.114piaowu.com/?union=496", shadowWeb.getLastLoadedUrl());
        WebViewClient client = shadowWeb.getWebViewClient();

        // Each payment scheme goes to the system as an ACTION_VIEW intent with the same URI, and
        // the client reports the load as handled.
        for (String pay : new String[] {"alipayqr://a", "mqqapi://b", "weixin://c", "alipays://d"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, pay));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pay, intent.getDataString());
        }
        // From here Robolectric checks that an activity can handle each started intent. A payment
        // link that no app can open must still return true and start nothing.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://c"));
        // An http link inside the site loads in the same WebView, with the site root as the
        // Referer header, and is not passed to another app.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://m.114piaowu.com/train"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("http://m.114piaowu.com/train", shadowWeb.getLastLoadedUrl());
        assertEquals("http://m.114piaowu.com", shadowWeb.getLastAdditionalHttpHeaders().get("Referer"));

        View pb = main.findViewById(R.id.pb);
        // The progress bar is shown when a page starts loading and hidden when it finishes.
        client.onPageStarted(web, "http://m.114piaowu.com/train", null);
        assertEquals(View.VISIBLE, pb.getVisibility());
        client.onPageFinished(web, "http://m.114piaowu.com/train");
        assertEquals(View.GONE, pb.getVisibility());

        SslErrorHandler ssl = new SslErrorHandler();
        // SSL errors are cancelled, not proceeded, so a page with a bad certificate does not load.
        client.onReceivedSslError(web, ssl, null);
        assertTrue(shadowOf(ssl).wasCancelCalled());

        // Back goes back in WebView history while any history remains; with none left, the
        // activity finishes.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowWeb.setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowWeb.setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannerShowsAndClosesAndPromoCodeIsCopied() throws Exception {
        // With the default config, the banner starts visible and the close button hides it. The
        // config's promo code is also on the clipboard.
        cacheConfig(Stub.DEFAULT_DATA);
        MainActivity main = start();
        View banner = main.findViewById(R.id.vg_BannerAD);
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.findViewById(R.id.btnADClose).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TB-CODE-2026", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void bannerOffAndPassedPromoDateShowAndCopyNothing() throws Exception {
        // With the banner off and a promo expiry already passed, the banner stays hidden and
        // nothing is copied, so the clipboard holds no clip at all.
        cacheConfig(Stub.data("7.1.0", "is_show_ad_banner=0\npopAdTBcode=OLD\npopAdTBcodeExp=20000101\n"));
        MainActivity main = start();
        View banner = main.findViewById(R.id.vg_BannerAD);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void newerVersionOpensUpdateDialogWhoseUpdateButtonDownloadsTheApk() {
        MainActivity main = start();
        // The dialog appears some time after start, so the test waits for it instead of checking
        // at once.
        Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本v7.2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(dialog).getMessage().toString());
        assertEquals("下次吧", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Accepting the dialog queues one DownloadManager request for the new APK, saved with a
        // renamed file name under a temp folder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.idle(0);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("http://update3.appvendor.example/TrainTicket_v7.2.0.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/appvendor/temp/AppVendorTrainTicket_v7.2.0.apk"));
    }

    @Test
    public void noNewerVersionOpensNoDialog() throws Exception {
        // Served version 7.1.0 is the app's own version, the value MainTest sees recorded as
        // AppVer, so no dialog should open.
        Stub.serve(Stub.data("7.1.0", ""));
        start();
        Stub.waitFor(() -> OnlineConfigModule.hasOnlineConfig(RuntimeEnvironment.getApplication()));
        // The test waits for the config and then 500 ms more, giving a late dialog time to appear
        // before asserting there is none.
        Stub.idle(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
