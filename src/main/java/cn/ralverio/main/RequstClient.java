/*
 * Routes GET and POST requests through two static AsyncHttpClient instances. The static block
 * gives both a 30-second timeout and a desktop browser user agent. getClient returns one of them
 * by flag, after pointing mClient at the system default proxy when the active network is WIFI.
 * Each helper installs a new PersistentCookieStore on the chosen client and turns Parameter lists
 * into headers; post sends params as form parameters, while get appends them to the query string.
 */
package cn.ralverio.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import cn.ralverio.main.bean.Parameter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class RequstClient {

	private static AsyncHttpClient mClient = new AsyncHttpClient()	;
	/**
	 * Built with explicit ports 80 and 443; it shares the timeout and user agent set below.
	 */
	private static AsyncHttpClient isIgnoreHTTPSClient	=	new AsyncHttpClient(false, 80, 443)	;
	
	static{
		mClient.setTimeout(30000)	;
		mClient.setUserAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36")	;
		
		isIgnoreHTTPSClient.setTimeout(30000);
		isIgnoreHTTPSClient.setUserAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
	}
	
	public static AsyncHttpClient getClient(boolean isIgnoreHTTPS, Context context){
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		if(cm!=null){
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Only mClient receives the proxy, and only when the network type name is "WIFI"; once
			// set it is not cleared on later calls.
			if(ni != null && ni.getTypeName().equals("WIFI")){
				String proxyHost = Proxy.getDefaultHost()	;
				if(proxyHost != null)
				{
					mClient.setProxy(proxyHost, Proxy.getDefaultPort()) ;
				}
			}
		}
		return isIgnoreHTTPS?isIgnoreHTTPSClient:mClient;
	}
	
	public static RequestHandle post(Context context, String url,
			List<Parameter> header, List<Parameter> params, boolean isIgnoreHTTPS,
			AsyncHttpResponseHandler handler) {
		AsyncHttpClient client = getClient(isIgnoreHTTPS, context)	;		
		// A new store is set on the shared client for every request, so cookies carry across
		// requests through the store.
		PersistentCookieStore cookieStore = new PersistentCookieStore(context);
		client.setCookieStore(cookieStore);
		
		List<Header> headers = new ArrayList<Header>();
		if (header != null&&header.size()!=0) {
			for (Parameter p : header) {
				Header h = new BasicHeader(p.getKey(), p.getValue());
				headers.add(h);
			}
		}
		RequestParams requestParams = new  RequestParams();
		if (params != null&&params.size()!=0) {
			for (Parameter p : params) {
				requestParams.add(p.getKey(), p.getValue());
			}
		}
		
		// Passing a null content type leaves the library's default encoding for the form params.
		return client.post(context, url,
				headers.toArray(new Header[headers.size()]), requestParams, null, handler);
		
	}
	
	public static RequestHandle get(Context context, String url,
			List<Parameter> header, List<Parameter> params, boolean isIgnoreHTTPS,
			AsyncHttpResponseHandler handler) {
		
		AsyncHttpClient client = getClient(isIgnoreHTTPS, context)	;		
		PersistentCookieStore cookieStore = new PersistentCookieStore(context);
		client.setCookieStore(cookieStore);
		
		List<Header> headers = new ArrayList<Header>();
		if (header != null&&header.size()!=0) {
			for (Parameter p : header) {
				Header h = new BasicHeader(p.getKey(), p.getValue());
				headers.add(h);
			}
		}
		RequestParams requestParams = new  RequestParams();
		// requestParams stays empty for GET; each pair is added to the URL without encoding, using
		// "?" when none is present yet and "&" after that, e.g. "a" with x=1 and y=2 becomes
		// "a?x=1&y=2".
		if (params != null&&params.size()!=0) {
			for (Parameter p : params) {
				if(url.indexOf("?") > -1)
				url	+=	"&" + p.getKey() + "=" + p.getValue();
				else
					url	+=	"?" + p.getKey() + "=" + p.getValue();
			}
		}
		Log.d("get", url);
		return client.get(context, url,
				headers.toArray(new Header[headers.size()]), requestParams, handler);
		
	}
	
}
