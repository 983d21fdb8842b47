/*
 * Lets pages in a WebView call native code for HTTP requests, file downloads, image fetching as
 * Base64, cache control and app exit. Each request method builds a Response, fills it in the
 * success or failure callback, and serializes it to JSON in onFinish. It then posts a runnable to
 * the handler that passes that JSON to the page's __TIANQU_HTTP_pipe_request_callback__ function.
 * Pages tag each call with a sequenceId, which is echoed in the Result and used as the key in
 * requestMap, so a later abort with the same id can cancel that request.
 */
package cn.ralverio.main;

import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.ralverio.main.bean.Parameter;
import cn.ralverio.main.bean.Response;
import cn.ralverio.main.bean.Result;
import cn.ralverio.main.utils.FileUtils;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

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

public class JSInvoke {
    private Main main;
    private Handler handler;
    private WebView mWebView;
    /**
     * Maps each sequenceId to the handle of its request. A second request with the same id
     * replaces the earlier entry, and the earlier request can then no longer be aborted.
     */
    public Map<String, RequestHandle> requestMap = new HashMap<String, RequestHandle>();

    public JSInvoke(Main main, Handler handler, WebView mWebView) {
        this.main = main;
        this.handler = handler;
        this.mWebView = mWebView;
    }

    /**
     * 终止请求
     *
     * @param sequenceId
     */
    @JavascriptInterface
    public void app_abort_HTTP_pipe_request(final String sequenceId) {
        // An unknown id cancels nothing, but the page still receives the callback. The callback
        // carries the bare id as a quoted string, not a Response object.
        RequestHandle handle = requestMap.get(sequenceId);
        if (handle != null) {
            handle.cancel(true);
        }

        // JavascriptInterface methods run on a background thread, not the WebView's thread, so
        // calls into the WebView go through the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__('" + sequenceId + "')");
            }
        });

    }


    @JavascriptInterface
    public void app_send_HTTP_pipe_request(String baseURL, String path, String method, String header,
                                           String[] parameters, boolean isIgnoreHTTPSCertification, final String sequenceId) {
        Log.d("header..", String.valueOf(header));
        // Shared by the three callbacks below. onSuccess or onFailure fills it, and onFinish,
        // which runs after either, sends whatever state it holds.
        final Response response = new Response();
        response.setTagName("app_send_HTTP_pipe_request");
        final TextHttpResponseHandler responsehandler = new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                response.setError_code("request_faild");
                Result result = new Result();
                result.setStatusCode(statusCode);
                result.setSequenceId(sequenceId);
                result.setResponseString(responseString);
                response.setParam(result);
            }

            @Override
            public void onFinish() {
                final String text = JSON.toJSONString(response);

                Log.d("8684train.native", "response:" + text);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__(" + text + ")");
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Result result = new Result();
                result.setStatusCode(statusCode);
                result.setSequenceId(sequenceId);

                // Keeps cookies that are not expired now and whose domain is a suffix of the
                // request host. For example, host "m.example.com" keeps a cookie with domain
                // "example.com".
                PersistentCookieStore cookieStore = new PersistentCookieStore(main);
                List<Cookie> cookies = cookieStore.getCookies();
                List<Cookie> curCookies = new ArrayList<Cookie>();
                String host = getRequestURI().getHost();

                // Builds a JSON object by hand, quoting each name and value with fastjson. Two
                // cookies sid=1 and a=b give {"sid":"1","a":"b"}.
                String cookieStr = "{";
                for (Cookie c : cookies) {
                    if (!c.isExpired(new Date()) && (host.endsWith(c.getDomain()))) {
                        if ("{".equals(cookieStr)) {
                            cookieStr += JSON.toJSONString(c.getName()) + ":" + JSON.toJSONString(c.getValue());
                        } else {
                            cookieStr += "," + JSON.toJSONString(c.getName()) + ":" + JSON.toJSONString(c.getValue());
                        }

                        curCookies.add(c);
                    }
                }
                cookieStr += "}";

                // When no cookie passed the filter, the text is still "{}" and no cookie field is
                // set.
                if (!"{}".equals(cookieStr)) {
                    result.setResponseCookie(cookieStr);
                }

                result.setResponseString(responseString);
                response.setParam(result);
            }
        };
        List<Parameter> headerList = new ArrayList<Parameter>();
        // The header argument is a JSON object whose keys become header names, and optString turns
        // non-string values into text. If the JSON is malformed, the constructor throws before any
        // key is read, so the request goes out with no extra headers.
        if (header != null && !"".equals(header)) {
            try {
                JSONObject json = new JSONObject(header);
                Iterator<String> keyIter = json.keys();
                while (keyIter.hasNext()) {
                    Parameter parameter = new Parameter();
                    String key = keyIter.next();
                    String value = json.optString(key, "");
                    Log.d("key", key);
                    Log.d("value", value);
                    parameter.setKey(key);
                    parameter.setValue(value);
                    headerList.add(parameter);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        List<Parameter> parametersList = new ArrayList<Parameter>();
        if (parameters != null) {
            for (String s : parameters) {
                Log.d("8684train.native", "parameters:" + s);
                // A limit of 2 splits only at the first '=', so "q=a=b" gives key "q" and value
                // "a=b". Text with no '=' gives one part, which becomes the key with an empty
                // value.
                String[] str = s.split("=", 2);
                Parameter parameter = new Parameter();
                if (str.length == 2) {
                    parameter.setKey(str[0]);
                    parameter.setValue(str[1]);
                } else if (str.length == 1) {
                    parameter.setKey(str[0]);
                    parameter.setValue("");
                }
                parametersList.add(parameter);
            }
        }
        // Prevents the text "null" from being appended to baseURL.
        if (path == null) {
            path = "";
        }
        RequestHandle handle = null;
        // The method name is compared case-insensitively. Any method other than GET or POST sends
        // nothing, and the null handle is stored under the id.
        if ("GET".equalsIgnoreCase(method)) {
            handle = RequstClient.get(main, baseURL + path, headerList, parametersList, isIgnoreHTTPSCertification, responsehandler);
        } else if ("POST".equalsIgnoreCase(method)) {
            handle = RequstClient.post(main, baseURL + path, headerList, parametersList, isIgnoreHTTPSCertification, responsehandler);

        }

        requestMap.put(sequenceId, handle);
    }

    @JavascriptInterface
    public void app_download_data(final String download_url, String fileName, boolean isIgnoreHttpsCertification, boolean overwrite, final String sequenceId) {
        Log.d("8684train.native", "app_download_data...");
        // All downloads go into a "download" folder under the app's internal files directory,
        // which clearDownlaod removes.
        final String path = main.getFilesDir().getAbsolutePath() + "/download";
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        Log.d("8684train.native", "name:" + path + "/" + fileName);
        final Response response = new Response();
        response.setTagName("app_download_data");
        File file = new File(path, fileName);
        // Rejects names that resolve outside the download folder, such as "../x". The failure
        // Result carries only the id and URL, with no status code.
        if (!isInsideDir(fileDir, file)) {
            response.setError_code("download_faild");
            Result result = new Result();
            result.setSequenceId(sequenceId);
            result.setDownloadUrl(download_url);
            response.setParam(result);
            final String text = JSON.toJSONString(response);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__(" + text + ")");
                }
            });
            return;
        }
        // With overwrite set, an existing file is deleted and recreated empty before the download.
        // Without it, the existing file is handed to the handler unchanged.
        if (file.exists() && overwrite) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileAsyncHttpResponseHandler fhandler = new FileAsyncHttpResponseHandler(file) {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, File file) {
                response.setError_code("download_faild");
                Result result = new Result();
                result.setSequenceId(sequenceId);
                result.setStatusCode(statusCode);
                result.setDownloadUrl(download_url);
                result.setSavedPath(file.getAbsolutePath());
                response.setParam(result);

            }

            @Override
            public void onFinish() {
                final String text = JSON.toJSONString(response);

                Log.d("8684train.native", "response" + text);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__(" + text + ")");
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Log.d("8684train.native", "file：onSuccess");
                // Success with a missing file is still reported as download_faild, with only the
                // sequenceId set.
                if (file != null && file.exists()) {
                    Result result = new Result();
                    result.setSequenceId(sequenceId);
                    result.setStatusCode(statusCode);
                    result.setDownloadUrl(download_url);
                    result.setSavedPath(file.getAbsolutePath());
                    response.setParam(result);
                } else {
                    response.setError_code("download_faild");
                    Result result = new Result();
                    result.setSequenceId(sequenceId);
                    response.setParam(result);
                }

            }

        };

        // Downloads always use GET with no extra headers or parameters.
        RequestHandle handle = RequstClient.get(main, download_url, null, null, isIgnoreHttpsCertification, fhandler);
        requestMap.put(sequenceId, handle);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator added to base
     * stops a sibling folder such as ".../download2/a" from matching ".../download". It also
     * rejects the folder itself, so an empty fileName fails. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void getImageBase64(String url, boolean isIgnoreHttpsCertification, final String sequenceId) {
        Log.d("8684train.native", "getImageBase64...");
        final Response response = new Response();
        response.setTagName("getImageBase64");
        RequestHandle handle = RequstClient.get(main, url, null, null, isIgnoreHttpsCertification, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Base64.DEFAULT inserts line breaks into long output, so the page receives the
                // encoded text with newlines.
                String base64Image = Base64.encodeToString(responseBody, Base64.DEFAULT);
                String contentType = null;
                if (headers != null) {
                    for (Header header : headers) {
                        // The header name must match "Content-Type" exactly. If several headers
                        // match, the last one wins, and with none the content type stays unset.
                        if ("Content-Type".equals(header.getName())) {
                            contentType = header.getValue();
                        }
                    }
                }
                Result result = new Result();
                result.setStatusCode(statusCode);
                result.setSequenceId(sequenceId);
                result.setBase64(base64Image);
                if (contentType != null) {
                    result.setContentType(contentType);

                }
                response.setParam(result);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                response.setError_code("request_faild");
                Result result = new Result();
                result.setStatusCode(statusCode);
                result.setSequenceId(sequenceId);
                // The failure body is decoded with the platform's default charset. A null body
                // leaves the response string null.
                result.setResponseString(responseBody != null ? new String(responseBody) : null);
                response.setParam(result);
            }

            @Override
            public void onFinish() {
                final String text = JSON.toJSONString(response);

                Log.d("8684train.native", "response:" + text);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:__TIANQU_HTTP_pipe_request_callback__(" + text + ")");
                    }
                });
            }
        });
        requestMap.put(sequenceId, handle);
    }

    @JavascriptInterface
    public void clearCache() {
        // Catching here means the directory cleanup below still runs if deleting a database
        // throws.
        try {
            main.deleteDatabase("webview.db");
            main.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        File appCacheDir = new File(main.getFilesDir().getAbsolutePath() + "web_cacahe");

        File webviewCacheDir = new File(main.getCacheDir().getAbsolutePath() + "/webviewCache");


        // Each directory is deleted only if it exists, so calling this twice is harmless.
        if (webviewCacheDir.exists()) {
            FileUtils.deleteAll(webviewCacheDir);
        }

        if (appCacheDir.exists()) {
            FileUtils.deleteAll(appCacheDir);
        }
    }

    @JavascriptInterface
    public void clearDownlaod() {
        String path = main.getFilesDir().getAbsolutePath() + "/download";
        File fileDir = new File(path);
        // app_download_data creates the folder again with mkdir on its next call.
        if (fileDir.exists()) {
            FileUtils.deleteAll(fileDir);
        }
    }

    @JavascriptInterface
    public void setCacheMode(final int cacheMode) {
        // The int goes straight to WebSettings.setCacheMode, so pages must pass one of its
        // constants, for example LOAD_DEFAULT (-1). The change is made on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setCacheMode(cacheMode);
            }
        });
    }

    @JavascriptInterface
    public void setAppCacheEnabled(final boolean enable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setAppCacheEnabled(enable);
            }
        });
    }

    @JavascriptInterface
    public void log(String text) {
        // Messages from the page are written to logcat under their own tag, apart from the native
        // logs.
        Log.d("8684train.web", text);

    }

    @JavascriptInterface
    public void exit() {
        // The activity is finished first, and then the process is killed, so the app does not keep
        // running in the background.
        main.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @JavascriptInterface
    public void ad_click(int id) {
        Intent intent = new Intent(main, Web.class);
        // An id of 0 opens the first URL, and any other id opens the second. Both open in the Web
        // activity through its "url" extra.
        if (id == 0) {
            intent.putExtra("url", "http://touch.qunar.com/h5/hotel/?bd_source=8684_touch");
        } else {
            intent.putExtra("url", "http://touch.qunar.com/h5/flight/?bd_source=8684_touch");
        }
        main.startActivity(intent);
    }
}
