/*
 * Hosts the main screen: a WebView that loads a fixed mobile site, hands certain app URL schemes
 * to the system and reloads other links with a Referer header, plus an optional banner ad, an
 * update check and a clipboard copy. onCreate runs init first, which reads the online config
 * values that gate the banner and the clipboard copy. It then starts the update request and then a
 * config check. If the update response announces a new version with a URL, a dialog offers to
 * queue the APK in the system DownloadManager. Back presses walk the WebView history before
 * closing the activity.
 */
package cn.ralverio.main;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import cn.ralverio.main.bean.AppUpdate;
import cn.ralverio.main.module.OnlineConfigModule;
import cn.tianqu.libs.app.common.net.SimpleApiCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MainActivity extends AppCompatActivity
{

    private WebView mWebView;
    private ProgressBar pb;
    private ViewGroup vg_BannerAD;
    private OnlineConfigModule onlineConfigModule;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init reads config keys through the static getOnlineConfig, so the banner and clipboard
        // decisions use whatever it returns before checkOnlineConfig is started below.
        init();
        checkAppUpdate();

        onlineConfigModule = new OnlineConfigModule();
        onlineConfigModule.checkOnlineConfig(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        /**
         * 友盟统计
         */
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        /**
         * 友盟统计
         */
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void init()
    {
        pb = (ProgressBar) findViewById(R.id.pb);
        mWebView = (WebView) findViewById(R.id.webView);

        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);

        WebSettings webSettings = mWebView.getSettings();
        //设置WebView支持javascript。
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //缓存
        webSettings.setDatabaseEnabled(true);
        // The private app directory named database is used only as the geolocation database path
        // below.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(dir);

        webSettings.setDomStorageEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                // Grants location to every requesting origin without asking the user; the false
                // argument means the grant is not retained, so later requests come through this
                // method again.
                callback.invoke(origin, true, false);

                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        });

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // These schemes name external apps that the WebView cannot load itself, so they go
                // to the system as an ACTION_VIEW intent; if no installed app handles one, the
                // exception is only logged and the page stays where it is.
                if (url.startsWith("alipayqr://") || url.startsWith("mqqapi://") || url.startsWith("weixin://") || url.startsWith("alipays://"))
                {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Every other URL is loaded again in the same WebView with a Referer header
                    // added. That is why the method returns true for all URLs, since returning
                    // false would let the WebView load the link itself without the header.
                    Map<String, String> header = new TreeMap<>();
                    header.put("Referer", "http://m.114piaowu.com");

                    view.loadUrl(url, header);
                }

                return true;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend)
            {
                super.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                // Together with onPageFinished, this keeps the progress bar visible only while a
                // page is loading.
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Any SSL error cancels the load, so a page with a certificate problem is not
                // shown.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                pb.setVisibility(View.GONE);
            }
        });

        mWebView.loadUrl("http://m.114piaowu.com/?union=496");

        vg_BannerAD = (ViewGroup) findViewById(R.id.vg_BannerAD);

        // The banner is shown unless the config value is exactly "0". A missing key returns null
        // here, and TextUtils.equals(null, "0") is false, so the banner is shown by default.
        if (!TextUtils.equals((CharSequence) OnlineConfigModule.getOnlineConfig(this, "is_show_ad_banner", null), "0"))
        {
            showBannerAD();
        }

        //将淘宝推广码复制到剪切板，通过Online-Config控制
        copyTaobaoPromote2Clipboard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView history first and closes the activity only when there is none.
        // Returning true consumes the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mWebView.canGoBack())
            {
                mWebView.goBack();
            }
            else
            {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示Banner广告
     */
    private void showBannerAD()
    {
        // The banner is added to vg_BannerAD at once, but the container is made visible only in
        // onADReceiv; onNoAD does nothing, so without an ad the container keeps its layout
        // visibility.
        BannerView bv = new BannerView(this, ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener()
        {
            @Override
            public void onNoAD(AdError adError)
            {

            }

            @Override
            public void onADReceiv()
            {
                vg_BannerAD.setVisibility(View.VISIBLE);

                // The close button is looked up and wired only once an ad has arrived;
                // bringToFront raises it in its parent's drawing order, and a click hides the
                // whole container rather than removing the banner.
                final ImageButton btnADClose = (ImageButton) findViewById(R.id.btnADClose);
                btnADClose.bringToFront();
                btnADClose.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        vg_BannerAD.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onADClosed()
            {
                super.onADClosed();

                vg_BannerAD.setVisibility(View.GONE);
            }
        });
        vg_BannerAD.addView(bv);
        bv.loadAD();
    }

    /**
     * 检查app更新
     */
    private void checkAppUpdate()
    {
        // Only onSuccess is overridden here; a response that fastjson cannot parse raises
        // JSONException, which is logged, and no dialog appears.
        Api.getInstance().checkAppUpdate(this, new SimpleApiCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                AppUpdate appUpdate;
                try
                {
                    appUpdate = JSON.parseObject(result, AppUpdate.class);

                    // A dialog appears only when the response flags an update and gives a
                    // non-empty URL; its content is just the first changelog entry, or empty when
                    // the changelog is null.
                    if (appUpdate.isUpdate() && !TextUtils.isEmpty(appUpdate.getUrl()))
                    {
                        //提示更新

                        new MaterialDialog.Builder(MainActivity.this)
                                .title("发现新版本v" + appUpdate.getVer())
                                .content(appUpdate.getChangelog() == null ? "" : appUpdate.getChangelog()[0])
                                .negativeText("下次吧").positiveText("更新")
                                .onPositive(new MaterialDialog.SingleButtonCallback()
                                {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                    {
                                        // The APK goes to appvendor/temp under external storage
                                        // with the version in its name, so version 7.2 gives
                                        // AppVendorTrainTicket_v7.2.apk; missing parent folders
                                        // are created first so the destination folder exists.
                                        File downloadFile = new File(Environment.getExternalStorageDirectory() + "/appvendor/temp/AppVendorTrainTicket_v" + appUpdate.getVer() + ".apk");
                                        if (!downloadFile.getParentFile().exists())
                                        {
                                            downloadFile.getParentFile().mkdirs();
                                        }

                                        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(appUpdate.getUrl()));
                                        req.setTitle("AppVendor火车v" + appUpdate.getVer());
                                        req.setDescription("下载完成后点击安装");
                                        req.setMimeType("application/vnd.android.package-archive");
                                        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);     // 设置Notification
                                        req.setDestinationUri(Uri.fromFile(downloadFile));

                                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                        dm.enqueue(req);                      // 启动下载
                                    }
                                })
                                .show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 将淘宝推广码复制到剪切板，通过Online-Config控制
     */
    private void copyTaobaoPromote2Clipboard()
    {
        // Both values come from the online config, and nothing is copied when either one is
        // missing or empty.
        String taobaoData = (String) OnlineConfigModule.getOnlineConfig(this, "popAdTBcode", null);
        String taobaoExpTime = (String) OnlineConfigModule.getOnlineConfig(this, "popAdTBcodeExp", null);

        if (!TextUtils.isEmpty(taobaoData) && !TextUtils.isEmpty(taobaoExpTime))
        {
            // The expiry value is expected to hold the leading date digits of this pattern;
            // appending 235959 supplies the hour, minute and second digits the pattern needs. If
            // parsing fails, d stays null and nothing is copied.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault());
            Date d = null;
            try
            {
                d = sdf.parse(taobaoExpTime + "235959");
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            Date currDate = new Date(System.currentTimeMillis());

            // The copy happens only while the current time is before the parsed expiry; the
            // plain-text clip with an empty label replaces whatever was on the clipboard.
            if (d != null && currDate.before(d))
            {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData myClip = ClipData.newPlainText("", taobaoData);
                cmb.setPrimaryClip(myClip);
            }
        }
    }
}
