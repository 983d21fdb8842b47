/*
 * Shows a locally unpacked HTML bundle in a WebView and keeps that bundle current. onCreate picks
 * one of three paths: unpack train.zip when the index page is missing, wipe and re-unpack when the
 * stored "AppVer" differs from the installed versionName, or go straight to update(). update()
 * sends the stored bundle version to the update endpoint; when a newer bundle is offered,
 * downloadZip replaces train.zip, unpacks it on a background task, saves "ctripver" and reloads
 * the index. The "sharedPre" preferences file holds both versions, and the shared progress dialog
 * closes on failures or when onPageFinished sees the index page.
 */
package cn.ralverio.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.ralverio.main.utils.FileUtils;
import cn.ralverio.main.utils.ZipUtils;
import cn.tianqu.common.update.UpdateManager;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {
	/**
	 * Path below base_url; onPageFinished also compares the view's URL against it with endsWith to
	 * decide when loading has finished.
	 */
	public static final String 	INDEX 			= "/webapp/train/index.html"	;
	/**
	 * The stored bundle version is appended straight after this query prefix, so before any
	 * download has been saved the request ends in "=0".
	 */
	private static final String	UPDATA_URL = "http://update.example/checkupdate.php?ctripver=";// 更新通知地址
	public static final String WEB_CACAHE = "web_cacahe";
	private WebView mWebView;
	private String base_url = "";
	private String indexPath;
	/**
	 * Created with the activity, so it posts to the UI thread; JSInvoke gets the same instance and
	 * onPageFinished posts the script callback through it.
	 */
	Handler handler = new Handler()	;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 设置为true后会有详细日志，请在release时设置为false
		MobclickAgent.setDebugMode(false);
		// Checks for an application update before the web bundle is handled.
		UpdateManager.getUpdateManager().checkAppUpdate(this, false);
		mWebView	=	(WebView)this.findViewById(R.id.webView);
		initWebView()	;
		// Stays visible until onPageFinished sees the index URL or a failure callback dismisses
		// it.
		progressDialog = ProgressDialog.show(this,"","正在加载...");
		base_url	=	this.getFilesDir().getAbsolutePath() + "/html";
		indexPath	=	base_url	+ INDEX;
		File index	=	new File(indexPath)	;
		// The first-run branch does not save AppVer, so on the next launch the stored default "0"
		// differs from versionName (unless that is "0"), and that launch takes the wipe branch and
		// saves the version.
		if(!index.exists()){
			//index不存在，可能未解压或未完全解压
			firstUnZip()	;
		}else if(!getSharePre("AppVer", "0").equals(curAppVer())){
			//应用版本变化，删除原来的已解压文件，重新解压
			setSharePre("AppVer", curAppVer());
			// Removing the whole html tree first means files dropped from the new bundle do not
			// remain after unpacking.
			File base	=	new File(base_url)	;
			if(base.exists())
				FileUtils.deleteAll(base)	;
			// firstUnZip copies from assets only when train.zip is absent, so a train.zip already
			// in the files directory, possibly a downloaded one, is what gets unpacked here.
			firstUnZip()	;
		}else{
			update()	;
		}
	}
	
	/**
	 * Created in onCreate and dismissed by the failure callbacks or by onPageFinished.
	 */
	private ProgressDialog progressDialog;
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);		//统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 获取当前的应用程序版本号
	 * @return
	 */
	public String curAppVer(){
		// Stays "0" if the package lookup throws, which is the same as the AppVer default, so a
		// failed lookup before AppVer is saved does not trigger a wipe.
		String curAppVer	=	"0";
		try{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			curAppVer	=	pi.versionName;
		}catch(Exception e){
			e.printStackTrace();
		}
		return curAppVer	;
	}
	
	public String getSharePre(String name,String defValue){
		// Same "sharedPre" file that update() and the unpack callback read and write directly.
		SharedPreferences sharedPreferences	=	this.getSharedPreferences("sharedPre", Context.MODE_PRIVATE);
		return sharedPreferences.getString(name, defValue);
	}
	
	
	public void setSharePre(String name,String value){
		SharedPreferences sharedPreferences	=	this.getSharedPreferences("sharedPre", Context.MODE_PRIVATE);
		// commit writes synchronously before returning.
		sharedPreferences.edit().putString(name, value).commit();
	}
	
	/**
	 * 检查本地文件是否存在，进行解压或更新
	 */
	private void firstUnZip(){
		// This train.zip path is shared with downloadZip and download, so a downloaded archive
		// takes the place of the bundled copy.
		String zip = this.getFilesDir().getAbsolutePath() + "/train.zip";
		File zipFile = new File(zip);
		if (!zipFile.exists()) {//本地没有zip，从assets拷贝
			InputStream assetsZip;
			try {
				assetsZip = getAssets().open("train.zip");
				OutputStream zipOut = new FileOutputStream(zip);
				
				byte[] buffer = new byte[1024];
		        int length;
		 
		        // read returns -1 at end of stream, which ends the loop; each pass writes only the
		        // bytes actually read into the 1024-byte buffer.
		        while ((length = assetsZip.read(buffer)) > 0) {
		            zipOut.write(buffer, 0, length);
		        }
				
		        zipOut.flush();
		 
		        zipOut.close();
		        assetsZip.close();
			} catch (IOException e) {
				// A failed copy is only logged; the exists check below decides whether unpacking
				// is attempted.
				e.printStackTrace();
			}
		}
		// If unpacking fails, update() is not called and no page is loaded from here.
		if(zipFile.exists()){
			//解压成功后请求更新
			if(unZip(zipFile)){
				update();
			}
		}
	}
	/**
	 * 请求更新
	 */
	private void update(){	
		// Holds the version of the last downloaded bundle that unpacked successfully; it stays "0"
		// until the unpack callback in downloadZip saves one.
		SharedPreferences sp = getSharedPreferences("sharedPre", Context.MODE_PRIVATE);
		String ctripver = sp.getString("ctripver", "0");

		// Headers and params are null, so the URL is sent as built; true selects the second shared
		// client.
		RequstClient.get(
				this,
				UPDATA_URL + ctripver,
				null,
				null,
				true,
				new JsonHttpResponseHandler() {
		
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.d("train.native", "update:"+response.toString());
						try {
							// The response must carry a boolean "update", and on true also
							// "ctrippath" and "ctripver"; a missing key throws JSONException, and
							// the catch below falls back to the local index.
							if(response.getBoolean("update")){
								String ctripPath = response.getString("ctrippath");
								String ctripver = response.getString("ctripver");
								Toast.makeText(Main.this, "有更新,最新版本：" + ctripver, Toast.LENGTH_SHORT).show();
								// No page is loaded here; the download callbacks load the index
								// once the download fails or unpacking ends.
								downloadZip(ctripPath,ctripver);
								
								
							}else{
								mWebView.loadUrl("file://" + indexPath);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mWebView.loadUrl("file://" + indexPath);
						}
					}


					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						progressDialog.dismiss();
						Toast.makeText(Main.this, throwable.getMessage(),
								Toast.LENGTH_SHORT).show();
						mWebView.loadUrl("file://" + indexPath);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Passing a cast null selects the String overload, so JSON and plain-text
						// failures share one handling path.
						onFailure(statusCode, headers, (String) null, throwable);
					}

					@Override
					public void onFinish() {
						
					}
				});
	}
	/**
	 * 下载
	 * @param url
	 */
	public void downloadZip(String url, final String ver) {
		final File file = new File(getFilesDir().getAbsolutePath(),
				"train.zip");
		// An existing archive is deleted and recreated empty so the handler writes into a fresh
		// file.
		if (file.exists()) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		RequstClient.get(this,url, null, null, true,
				new FileAsyncHttpResponseHandler(file) {
					@Override
					public void onStart() {
						Toast.makeText(Main.this, "正在下载", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						// Deleting the partial archive means a later firstUnZip copies the bundled
						// asset again.
						file.delete();
						progressDialog.dismiss();
						Toast.makeText(Main.this, throwable.getMessage(),Toast.LENGTH_SHORT).show();
						mWebView.loadUrl("file://" + indexPath);
					}

					@Override
					public void onFinish() {
						
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							final File file) {
						Toast.makeText(Main.this, "下载成功", Toast.LENGTH_SHORT).show();
						Log.d("train.native", "file：onSuccess");
						if (file != null && file.exists()) {
							// Unpacking runs in doInBackground, off the UI thread; the toasts and
							// page loads happen in onPreExecute and onPostExecute on the UI
							// thread.
							new AsyncTask<File, Integer, Boolean>() {
								@Override
								protected void onPreExecute() {
									Toast.makeText(Main.this, "正在解压", Toast.LENGTH_SHORT).show();
								}

								@Override
								protected Boolean doInBackground(File... params) {
									if (params.length > 0) {
										File zipFile = params[0];
										
										return unZip(zipFile);
									}
									return false;
								}

								@Override
								protected void onPostExecute(Boolean result) {
									if(result){
										//解压成功，保存版本号，刷新页面

										SharedPreferences sp = getSharedPreferences("sharedPre", Context.MODE_PRIVATE);
										// The version is saved only after a successful unpack, so
										// after a failure the old version is sent again on the
										// next check.
										sp.edit().putString("ctripver", ver).commit();

										Toast.makeText(Main.this, "解压成功", Toast.LENGTH_SHORT).show();
										mWebView.loadUrl("file://" + indexPath);
									}else{
										// The unusable archive is removed, so a later firstUnZip
										// starts again from the asset.
										file.delete();
										progressDialog.dismiss();
										Toast.makeText(Main.this, "解压失败", Toast.LENGTH_SHORT).show();
										mWebView.loadUrl("file://" + indexPath);
									}
								}
							}.execute(file);
						} else {
							// In this case no page is loaded and the dialog is not dismissed.
							Log.d("train.native", "file：e");
						}
					}
				});
	}
	/**
	 * 解压
	 * @param zipFile
	 * @return
	 */
	private boolean unZip(File zipFile){
		// Returns false for a null or missing archive; otherwise it extracts into files/html and
		// returns false only when ZipUtils throws IOException.
		if (zipFile != null && zipFile.exists()) {
			String html = getFilesDir().getAbsolutePath() + "/html";
			File htmlFile = new File(html);
			if(!htmlFile.exists()){
				// mkdir is enough because the parent files directory already exists.
				htmlFile.mkdir();
			}
			try {
				ZipUtils.upZipFile(zipFile,
						html);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Unlike downloadZip, it shows no toasts, does not unpack, and touches neither the dialog nor
	 * the page; with override false an existing train.zip is not cleared first.
	 */
	public void download(String url, boolean override) {
		final File file = new File(getFilesDir().getAbsolutePath(),
				"train.zip");
		if (file.exists() && override) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		RequstClient.get(this,url, null, null, true,
				new FileAsyncHttpResponseHandler(file) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						file.delete();
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							final File file) {
						Log.d("train.native", "file:onSuccess");
						if (file == null || !file.exists()) {
							Log.d("train.native", "file:null");
						}
					}
				});
	}
	
	@SuppressLint("NewApi")
	private void initWebView() {
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(true);
		// setInitialScale takes a percentage, so a 320 dpi screen starts at 320%.
		mWebView.setInitialScale(getResources().getDisplayMetrics().densityDpi);
		WebSettings webSettings = mWebView.getSettings();
		
		
		webSettings.setUseWideViewPort(false);
		webSettings.setBuiltInZoomControls(false);							   	//隐藏缩放按钮
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);		//支持多屏
		webSettings.setDomStorageEnabled(true);		//开启 DOM storage
		
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDatabaseEnabled(true);		//开启数据库
		String cacheDirPath = getFilesDir().getAbsolutePath()+WEB_CACAHE;  
		webSettings.setDatabasePath(cacheDirPath);
		webSettings.setAppCachePath(cacheDirPath);
		webSettings.setAppCacheEnabled(true);		//开启缓存
		
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The file-URL access settings exist only from API 16, hence the guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		}
		// setAllowContentAccess exists only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {			
			webSettings.setAllowContentAccess(true);
		}
		
		
		mWebView.setWebViewClient(new WebViewClient() {
			
			// Last finished URL with its fragment removed, so moving between anchors of one page
			// does not send the init callback again.
			private String		oldUrl	;
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Cancelling stops loading the page that raised the SSL error.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d("train.native" , "onPageFinished:" + url);
				
				int index	=	url.indexOf("#")	;
				if(index > -1){
					url	=	url.substring(0, index)	;
				}
				if(url.startsWith("file://") && (!url.equals(oldUrl))){
					//用户信息同步
					handler.post(new Runnable() {

						public void run() {
							Log.d("train.native", "window.app.callback");
							mWebView.loadUrl("javascript:window.app.callback({'tagname':'init_member_H5_info'})");
						}
					});
				}
				
				oldUrl	=	url	;
				
				// Checks the view's own URL, which keeps its fragment, so a URL ending in
				// "index.html#index" does not match here.
				if (view.getUrl().endsWith(INDEX) &&  progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("train.native", "shouldOverrideUrlLoading:" + url);
				if(url.startsWith("ctripbase://"))
					view.loadUrl(url.replace("ctripbase://", "file://" + base_url ));
				else if(url.startsWith("http://m.ctrip.com"))
					view.loadUrl("file://" + base_url + INDEX +"#index");
				else if(!url.startsWith("file://"))
					startActivity(new Intent(Main.this, Web.class).putExtra("url", url));
				else
					view.loadUrl(url);
				// Always true, because every branch has already loaded the URL itself or started
				// an activity.
				return true;
			}

		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d("train.web", "onConsoleMessage:" + consoleMessage.message() + " -- From line "+ consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() );
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				
				Log.d("train.web", "onConsoleMessage:" + message + " -- From line "+ lineNumber + " of " + sourceID );
				
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The dialog cannot be cancelled, so the page's alert is released only through
				// "ok", which calls result.confirm().
				AlertDialog.Builder builder =new AlertDialog.Builder(Main.this).setTitle("TITLE")
						.setMessage(message)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener(){
	
									public void onClick(DialogInterface dialog,int which){
										result.confirm();
									}
								});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				// Returning true tells the WebView the alert has been handled here, so the default
				// dialog is not shown.
				return true;
			}
		});
		// Exposes JSInvoke to page scripts as window.TIANQU; it shares this activity's handler and
		// WebView.
		mWebView.addJavascriptInterface(new JSInvoke(this, handler, mWebView),"TIANQU");
	}
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 makes the first
	 * press always show the toast.
	 */
	private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 本地页面的返回键交给页面脚本处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			String currentUrl = mWebView.getUrl();
			// Local pages hand the back key to the page script; the && guard makes the call do
			// nothing when the callback is not defined, and returning true means the double-press
			// exit never runs on such pages.
			if(currentUrl != null && (currentUrl.startsWith("file") || currentUrl.startsWith("ctripbase"))){
				mWebView.loadUrl("javascript:window.__ctrip_train_return_key_callback && window.__ctrip_train_return_key_callback();");
				return true;
			}
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
            // Within 2000 ms the second press finishes the activity: a press at 10000 shows the
            // toast, then 11500 gives 1500 and finishes, while 12500 gives 2500 and shows the
            // toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {  
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();                                
                exitTime = System.currentTimeMillis();   
            } else {
                finish();
            }
            return true;   
        }
        return super.onKeyDown(keyCode, event);
    }
}
