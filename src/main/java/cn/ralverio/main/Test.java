/*
 * Hosts a WebView that shows local HTML pages and gives them a native bridge, registered as
 * "TIANQU", for HTTP requests, file downloads, image fetching as Base64 and cache control. Bridge
 * calls arrive off the UI thread. Each one fills a shared Response object inside the HTTP
 * callbacks, then serialises it to JSON and posts it through the handler into the page as a call
 * to __TIANQU_HTTP_pipe_request_callback__. A long press on the go button checks for a newer page
 * bundle. If one exists, the zip is downloaded, unpacked into the app's files directory, and the
 * new version is stored in shared preferences. Request handles are kept by the page's sequenceId
 * so a later abort call can cancel them.
 */
package cn.ralverio.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralverio.main.bean.Parameter;
import cn.ralverio.main.bean.Response;
import cn.ralverio.main.bean.Result;
import cn.ralverio.main.utils.FileUtils;
import cn.ralverio.main.utils.ZipUtils;
import cn.tianqu.common.update.UpdateManager;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity wiring the URL bar, the two buttons and the WebView together; the inner JSInvoke class
 * reads its WebView, handler and request map.
 */
public class Test extends Activity {
	private WebView mWebView;
	private Button btn_go, btn_clean;
	private EditText edt_url;
	/**
	 * Appended straight onto the files-directory path with no separator added; initWebView, clean
	 * and clearCache all build the same directory from it and must stay in step.
	 */
	private final String WEB_CACAHE="web_cacahe";
	/**
	 * The URL ends with the query parameter name, so update() only has to append the stored
	 * version string.
	 */
	private static final String UPDATA_URL="http://update3.8684.cn/checkupdate.php?ctripver=";
	/**
	 * Keyed by the sequenceId the page sends. app_send_HTTP_pipe_request and getImageBase64 add
	 * entries, and app_abort_HTTP_pipe_request looks them up to cancel.
	 */
	public Map<String, RequestHandle> requestMap=new HashMap<String, RequestHandle>();
	
	/**
	 * Created with the activity on the UI thread; bridge methods and HTTP callbacks post WebView
	 * calls through it so they run on that thread.
	 */
	Handler handler=new Handler();
	
	@SuppressLint("JavascriptInterface") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		UpdateManager.getUpdateManager().checkAppUpdate(this, false);
		mWebView=(WebView) findViewById(R.id.webView);
		edt_url=(EditText) findViewById(R.id.edt_url);
		// Default target is an index page on external storage; the user can edit it before
		// pressing go.
		String url="file://"+Environment.getExternalStorageDirectory()+"/tianqu/ctrip/webapp/train/index.html";
		edt_url.setText(url);
		btn_go=(Button) findViewById(R.id.btn_go);
		btn_clean=(Button) findViewById(R.id.btn_clean);
		// Must run before the buttons can load anything, because it sets up the clients and the
		// bridge and loads the starting asset page.
		initWebView();
		btn_go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.loadUrl(edt_url.getText().toString());
			}
		});
		// A long press checks for a bundle update instead of loading the URL.
		btn_go.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				update();
				return true;
			}
		});
		btn_clean.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clean();
			}
		});
		// A long press downloads and unpacks the URL in the box, but only when it ends in ".zip".
		// Version "0" is stored once unpacking succeeds.
		btn_clean.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String url=edt_url.getText().toString();
				if (url.endsWith(".zip")) {
					downloadZip(url, "0");
				}
				return true;
			}
		});
	}
	/**
	 * Sends the stored bundle version, or "0" if none is stored, to the update endpoint. If the
	 * JSON reply has update=true, its ctrippath is downloaded and its ctripver is passed on, so
	 * the new version is only saved after unpacking succeeds.
	 */
	private void update(){
		final SharedPreferences sps=getSharedPreferences("sharedPre", Context.MODE_PRIVATE);
		final String ctripver=sps.getString("ctripver", "0");
		String url=Test.UPDATA_URL+ctripver;
		RequstClient.get(this, url, null, null, true, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				Toast.makeText(Test.this, "正在检查更新", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("8684train.native", "update:"+response.toString());
				try {
					// getBoolean throws if "update" is missing or not a boolean; the exception is
					// only printed, so the user sees no result message.
					if (response.getBoolean("update")) {
						String ctrippath=response.getString("ctrippath");
						// This local shadows the stored version; the "no update" branch below
						// still shows the stored value read before the request.
						String ctripver=response.getString("ctripver");
					Toast.makeText(Test.this, "有更新,最新版本："+ctripver, Toast.LENGTH_SHORT).show();
					downloadZip(ctrippath, ctripver);
					}else {
						Toast.makeText(Test.this, "没有更新，当前版本："+ctripver, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFinish() {
			}
		});
	}
	/**
	 * Always writes to files/train.zip. An existing file is deleted and recreated empty so the
	 * download starts from an empty file. ver is saved to preferences only after a successful
	 * unzip.
	 */
	public void downloadZip(String url,final String ver){
		File file=new File(getFilesDir().getAbsolutePath(), "train.zip");
		if (file.exists()) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The fifth argument is the same flag the bridge methods call ignoreHttpsCertification;
		// here it is always true.
		RequstClient.get(this, url, null, null, true, new FileAsyncHttpResponseHandler(file) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// A failed download removes the partial zip so it is not unpacked later.
				file.delete();
			}
			@Override
			public void onFinish() {
			}
			@Override
			public void onStart() {
				Toast.makeText(Test.this, "正在下载", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, final File file) {
				Toast.makeText(Test.this, "下载成功", Toast.LENGTH_SHORT).show();
				Log.d("8684train.native", "file：onSuccess");	
				if (file!=null&&file.exists()) {
					// Unzipping runs on an AsyncTask background thread so large archives do not
					// block the UI; the toasts run in the pre and post steps on the UI thread.
					new AsyncTask<File, Integer, Boolean>() {
						@Override
						protected void onPreExecute() {
							Toast.makeText(Test.this, "正在解压", Toast.LENGTH_SHORT).show();
						}
						@Override
						protected Boolean doInBackground(File... params) {
							if (params.length>0) {
								File zipFile=params[0];
								if (zipFile!=null&&zipFile.exists()) {
									// Extracts into files/html. A single mkdir is enough because
									// the files directory itself already exists.
									String path=getFilesDir().getAbsolutePath()+"/html";
									File htmlFile=new File(path);
									if (!htmlFile.exists()) {
										htmlFile.mkdir();
									}
									try {
										// Any IOException while extracting makes the task return
										// false, which deletes the zip and leaves the stored
										// version unchanged.
										ZipUtils.upZipFile(zipFile, path);
										return true;
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							return false;
						}
						// On success, commit() writes the new version synchronously, and the box
						// is pointed at the extracted index page. The user still has to press go
						// to load it.
						protected void onPostExecute(Boolean result) {
							if (result) {
								SharedPreferences sps=getSharedPreferences("sharedPre", Context.MODE_PRIVATE);
								sps.edit().putString("ctripver", ver).commit();
								Toast.makeText(Test.this, "解压成功", Toast.LENGTH_SHORT).show();
								edt_url.setText("file://"+getFilesDir().getAbsolutePath()+"/html/train/res/html/index.html");
							}else {
								file.delete();
								Toast.makeText(Test.this, "解压失败", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute(file);
				}else {
					Log.d("8684train.native", "file:e");
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics resume and pause calls are paired across these two lifecycle methods.
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Like downloadZip, but overwrite alone decides whether an existing train.zip is cleared
	 * first. Success only logs; nothing is unpacked or recorded.
	 */
	public void download(String download_url,boolean overwrite){
		File file=new File(getFilesDir().getAbsolutePath(), "train.zip");
		if (file!=null&&file.exists()&&overwrite) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		RequstClient.get(this, download_url, null, null, true, new FileAsyncHttpResponseHandler(file) {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				file.delete();
			}
			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Log.d("8684train.native", "file:onSuccess");		
				if (file!=null&&file.exists()) {
	
				}else {
					Log.d("8684train.native", "file:null");	
				}
			}
		});
	}
	@SuppressLint("NewApi") 
	private void initWebView() {
		mWebView.setVerticalScrollbarOverlay(true);
		WebSettings webSettings=mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setSupportZoom(true);
	    //启用js
	    webSettings.setJavaScriptEnabled(true);	    
	    //支持自动打开窗口
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	    //启用localstoreage
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    webSettings.setDatabaseEnabled(true);
	    //开启 database storage API 功能  
	    String cacheDirPath=getFilesDir().getAbsolutePath()+WEB_CACAHE;
	    // The database and the app cache share one directory, the same one clean() and
	    // clearCache() delete.
	    webSettings.setDatabasePath(cacheDirPath);
	    webSettings. setAppCachePath(cacheDirPath);
	    webSettings.setAppCacheEnabled(true);  
		mWebView.setWebViewClient(new WebViewClient(){
			// Last finished URL with its fragment removed, used to fire the init callback once per
			// distinct local page.
			private String oldUrl;
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d("8684train.native", "onPageFinished:"+url);
				// Dropping the fragment makes hash navigation count as the same page. index.html#a
				// and then index.html#b both reduce to index.html, which equals oldUrl, so no
				// second callback fires.
				int index=url.indexOf("#");
				if (index>-1) {
					url=url.substring(0, index);
				}
				// Only local file pages get the init callback, and only when the page without its
				// fragment differs from the previous one.
				if (url.startsWith("file://")&&!url.equals(oldUrl)) {
					handler.post(new Runnable() {	
						@Override
						public void run() {
							Log.d("8684train.native", "window.app.callback");
							// Asks the page's window.app.callback to run its init_member_H5_info
							// handler; this assumes the page defines window.app.
							mWebView.loadUrl("javascript:window.app.callback({'tagname':'init_member_H5_info'})");
						}
					});
				}
				// Updated for every finished page, remote ones included. Returning to the same
				// local page after a remote one therefore fires the callback again.
				oldUrl=url;
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("8684train.native", "shouldOverrideUrlLoading:"+url);
				// ctripbase:// maps onto the local ctrip folder on external storage
				if (url.startsWith("ctripbase://")) {
					url=url.replace("ctripbase://", "file://"+Environment.getExternalStorageDirectory()+"/tianqu/ctrip");
					view.loadUrl(url);
				}else if (!url.startsWith("file://")) {
					// Any non-file URL leaves this WebView and opens in the Web activity, passed
					// as the "url" extra.
					startActivity(new Intent(Test.this, Web.class).putExtra("url", url));
				}else {
					view.loadUrl(url);
				}
				// Returning true in every branch stops the WebView from navigating on its own;
				// each branch either loads the page itself or hands it off.
				return true;
			}
		});	
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			    // Page console output goes to the "8684train.web" tag; the overload below covers
			    // the older callback signature.
			    Log.d("8684train.web", "onConsoleMessage:"+consoleMessage.message() + " -- From line "+consoleMessage.lineNumber() + " of "+consoleMessage.sourceId());
			    return super.onConsoleMessage(consoleMessage);
			}
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			  Log.d("8684train.web", "onConsoleMessage:"+message + " -- From line "+lineNumber + " of "+sourceID);
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				  AlertDialog.Builder builder = new AlertDialog.Builder(Test.this)
				  .setTitle("TITLE")
				  .setMessage(message)
				  .setPositiveButton("ok", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) { result.confirm();
				  } });
				  builder.setCancelable(false);
				  builder.create();
				  builder.show();
				    return true;
			}
		});
		
		// Pages reach JSInvoke's annotated methods as window.TIANQU.<method>(...).
		mWebView.addJavascriptInterface(new JSInvoke(), "TIANQU");
		mWebView.loadUrl("file:///android_asset/test.html");
	}
	
	/**
	 * Compares canonical paths so "..", "." and symlinks are resolved first. The added separator
	 * stops a sibling such as download2 from matching download, and also rejects dir itself. For
	 * example, target "../x" resolves to files/x, which does not start with files/download/, so
	 * the result is false. An IOException also gives false.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base=dir.getCanonicalPath()+File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes the WebView databases and both cache directories, then reports with a toast;
	 * clearCache() does the same without the toast.
	 */
	public void clean(){
		try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		File filedir=new File(getFilesDir().getAbsolutePath()+WEB_CACAHE);
		File cachedir=new File(getCacheDir().getAbsolutePath()+"/webviewCache");
		if (cachedir.exists()) {
			FileUtils.deleteAll(cachedir);
		}
		if (filedir.exists()) {
			FileUtils.deleteAll(filedir);
		}
		Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Bridge methods exposed to page JavaScript. WebView runs them on its own background thread,
     * which is why every WebView call here is posted through handler.
     */
    class JSInvoke {
    	@JavascriptInterface
    	public void app_abort_HTTP_pipe_request(final String sequenceId){
			RequestHandle rh=requestMap.get(sequenceId);
			if (rh!=null) {
				rh.cancel(true);
			}
			Toast.makeText(Test.this, "abort:"+sequenceId, Toast.LENGTH_SHORT).show();
			handler.post(new Runnable() {
				public void run() {
					mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__('"+sequenceId+"')");
				}
			});
    	}
    	
    	@JavascriptInterface
    	public void app_send_HTTP_pipe_request(String baseURL, String path, String method, String header, String[] data, boolean ignoreHttpsCertification, final String sequenceId){
    		// Shared by the handler callbacks: onSuccess or onFailure fills it, and onFinish,
    		// which runs after either, serialises and delivers it.
    		final Response response=new Response();
    		response.setTagName("app_send_HTTP_pipe_request");
    		RequestHandle rh=null;
    		TextHttpResponseHandler responsehandler=new TextHttpResponseHandler() {
    			@Override
    			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    				response.setError_code("request_faild");
    				Result result=new Result();
    				result.setStatusCode(statusCode);
    				result.setSequenceId(sequenceId);
    				result.setResponseString(responseString);
    				response.setParam(result);
    			}
    			@Override
    			public void onFinish() {
    				// The JSON is spliced into the script as an object literal argument to the
    				// page callback.
    				final String str = JSON.toJSONString(response);
    				Log.d("8684train.native", "response:"+str);
    				handler.post(new Runnable() {	
    					@Override
    					public void run() {
    						mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__("+str+")");
    					}
    				});
    			}
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, String responseString) {
    				Result result=new Result();
    				result.setStatusCode(statusCode);
    				result.setSequenceId(sequenceId);
    				// Reads the persisted cookie store and keeps unexpired cookies whose domain is
    				// a suffix of the request host.
    				PersistentCookieStore cookieStore=new PersistentCookieStore(Test.this);
    				List<Cookie> cookies=cookieStore.getCookies();
    				List<Cookie> curCookies=new ArrayList<Cookie>();
					String host=getRequestURI().getHost();
					// Builds a JSON object by hand, adding a comma before every entry except the
					// first. For example, cookies sid=1 and t=x give {"sid":"1","t":"x"}.
					String cookiestr="{";
					for(Cookie c:cookies)
					{
						if (!c.isExpired(new Date())) {
							if (host.endsWith(c.getDomain())) {
								if ("{".equals(cookiestr)) {
									cookiestr+=JSON.toJSONString(c.getName())+":"+JSON.toJSONString(c.getValue());
								}else {
									cookiestr+=","+JSON.toJSONString(c.getName())+":"+JSON.toJSONString(c.getValue());
								}
								curCookies.add(c);
							}
						}
					}
					cookiestr+="}";
					// An empty "{}" means no cookie matched, so responseCookie is left unset.
					if (!"{}".equals(cookiestr)) {
						result.setResponseCookie(cookiestr);
					}
    				result.setResponseString(responseString);
    				response.setParam(result);
    			}
    		};
    		List<Parameter> headerList=new ArrayList<Parameter>();
    		// A null or empty header string sends no headers. Malformed JSON is only printed, and
    		// the request still goes out with an empty header list.
    		if (header!=null&&!"".equals(header)) {
    			try {
    				JSONObject headerJson=new JSONObject(header);
    				Iterator<String> keyIter=headerJson.keys();
    				while (keyIter.hasNext()) {
						Parameter p=new Parameter();
						String key=keyIter.next();
						// optString turns non-string JSON values into strings and gives "" for
						// null.
						String value=headerJson.optString(key, "");
						p.setKey(key);
						p.setValue(value);
						headerList.add(p);
					}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
			}
    		List<Parameter> parametersList=new ArrayList<Parameter>();
    		if (data!=null) {
    			for (String d:data) {
    				Log.d("8684train.native", "parameters:"+d);
    				// A limit of 2 keeps later '=' characters in the value, so "q=a=b" gives key q
    				// and value "a=b". "flag" gives key flag and value "". split always returns at
    				// least one element.
    				String[] str=d.split("=", 2);
    				Parameter p=new Parameter();
    				if (str.length==2) {
    					p.setKey(str[0]);
    					p.setValue(str[1]);
    				}else if (str.length==1) {
    					p.setKey(str[0]);
    					p.setValue("");
					}
    				parametersList.add(p);
    			}
			}
    		// A null path becomes empty so baseURL is not followed by the text "null".
    		if (path==null) {
				path="";
			}
    		if ("GET".equalsIgnoreCase(method)) {
    			rh=RequstClient.get(Test.this, baseURL+path, headerList, parametersList, ignoreHttpsCertification, responsehandler);
			}else if ("POST".equalsIgnoreCase(method)) {
				rh=RequstClient.post(Test.this, baseURL+path, headerList, parametersList, ignoreHttpsCertification, responsehandler);
			}
    		requestMap.put(sequenceId, rh);
    	}
    	
    	
    	@JavascriptInterface
		public void app_download_data(final String download_url, String target,final boolean ignoreHttpsCertification, boolean overwrite, final String sequenceId){
    		Log.d("8684train.native", "app_download_data...");
    		String name=getFilesDir().getAbsolutePath()+"/download";
    		File dir=new File(name);
    		if (!dir.exists()) {
    			dir.mkdir();
			}
    		// Used only for the log line; the File below is built separately from the same two
    		// parts.
    		final String fileName=name+"/"+target;
    		Log.d("8684train.native", "name:"+fileName);
    		final Response response=new Response();
    		response.setTagName("app_download_data");
    		final File file=new File(name,target);
    		if (!isInsideDir(dir, file)) {
    			response.setError_code("download_faild");
    			Result result=new Result();
    			result.setSequenceId(sequenceId);
    			result.setDownloadUrl(download_url);
    			response.setParam(result);
    			final String str = JSON.toJSONString(response);
    			handler.post(new Runnable() {	
    				@Override
    				public void run() {
    					mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__("+str+")");
    				}
    			});
    			return;
    		}
    		// With overwrite, an existing file is cleared to an empty one before the download;
    		// without it, the existing file is handed to the handler as it is.
    		if (file!=null&&file.exists()&&overwrite) {
    			file.delete();
    			try {
    				file.createNewFile();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		RequstClient.get(Test.this, download_url, null, null, ignoreHttpsCertification, new FileAsyncHttpResponseHandler(file) {
    			@Override
    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    				response.setError_code("download_faild");
    				Result result=new Result();
    				result.setSequenceId(sequenceId);
    				result.setStatusCode(statusCode);
    				result.setDownloadUrl(download_url);
    				result.setSavedPath(file.getAbsolutePath());
    				response.setParam(result);
    			}
    			@Override
    			public void onFinish() {
    				// Runs after success or failure, so the page receives exactly the Response
    				// filled by whichever of those ran.
    				final String str = JSON.toJSONString(response);
    				Log.d("8684train.native", "response"+str);
    				handler.post(new Runnable() {	
    					@Override
    					public void run() {
    						mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__("+str+")");
    					}
    				});
    			}
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, File file) {
    				Log.d("8684train.native", "file：onSuccess");	
    				// A success without a file on disk is reported as download_faild, carrying
    				// only the sequenceId.
    				if (file!=null&&file.exists()) {
    					Result result=new Result();
    					result.setSequenceId(sequenceId);
    					result.setStatusCode(statusCode);
    					result.setDownloadUrl(download_url);
    					result.setSavedPath(file.getAbsolutePath());
    					response.setParam(result);
    				}
    				else {
						response.setError_code("download_faild");
						Result result=new Result();
						result.setSequenceId(sequenceId);
						response.setParam(result);
					}
    			}
    		});
    	}
    	
    	@JavascriptInterface
    	public void getImageBase64(String image_url, boolean ignoreHttpsCertification, final String sequenceId){
    		Log.d("8684train.native", "getImageBase64...");
    		final Response response=new Response();
    		response.setTagName("getImageBase64");
    		RequestHandle rh=RequstClient.get(Test.this, image_url, null, null, ignoreHttpsCertification, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String base64Str = Base64.encodeToString(responseBody, Base64.DEFAULT);
					String contentType=null;
					if (headers!=null) {
						for(Header h:headers)
						{
							// The header name is matched exactly and case-sensitively; if several
							// match, the last one wins.
							if ("Content-Type".equals(h.getName())) {
								contentType=h.getValue();
							}
						}
					}
					Result result=new Result();
					result.setStatusCode(statusCode);
					result.setSequenceId(sequenceId);
					result.setBase64(base64Str);
					if (contentType!=null) {
						result.setContentType(contentType);
					}
					response.setParam(result);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					response.setError_code("request_faild");
					Result result=new Result();
					result.setStatusCode(statusCode);
					result.setSequenceId(sequenceId);
					if (responseBody!=null) {
						// The error body is decoded with the platform default charset.
						result.setResponseString(new String(responseBody));
					}
					response.setParam(result);
				}
				@Override
				public void onFinish() {
					final String str = JSON.toJSONString(response);
					Log.d("8684train.native", "response:"+str);
					handler.post(new Runnable() {	
						@Override
						public void run() {
							mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__("+str+")");
						}
					});
				}
			});
    		// Stored so app_abort_HTTP_pipe_request can cancel this fetch.
    		requestMap.put(sequenceId, rh);
    	}
    	
    	@JavascriptInterface
    	public void clearCache(){
    		try {
    			deleteDatabase("webview.db");
    			deleteDatabase("webviewCache.db");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		File filedir=new File(getFilesDir().getAbsolutePath()+WEB_CACAHE);
    		File cachedir=new File(getCacheDir().getAbsolutePath()+"/webviewCache");
    		if (cachedir.exists()) {
    			FileUtils.deleteAll(cachedir);
    		}
    		if (filedir.exists()) {
    			FileUtils.deleteAll(filedir);
    		}
    	}
    	@JavascriptInterface
    	public void clearDownlaod(){
    		String path=getFilesDir().getAbsolutePath()+"/download";
    		File file=new File(path);
    		if (file.exists()) {
    			FileUtils.deleteAll(file);
    		}
    	}
    	@JavascriptInterface
    	public void setCacheMode(final int mode){
    		handler.post(new Runnable() {
    			public void run() {
    				WebSettings webSettings=mWebView.getSettings();
    				webSettings.setCacheMode(mode);
    			}
    		});
    	}
    	
    	@JavascriptInterface
    	public void setAppCacheEnabled(final boolean enabled){
    		handler.post(new Runnable() {
    			public void run() {
    				WebSettings webSettings=mWebView.getSettings();
    				webSettings.setAppCacheEnabled(enabled);
    			}
    		});
    	}
    	
		@JavascriptInterface
		public void log(String msg){
			Log.d("8684train.web", msg);
		}
    }
}
