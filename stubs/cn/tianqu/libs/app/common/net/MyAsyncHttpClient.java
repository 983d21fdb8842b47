/*
 * Replaces the vendor's cn.tianqu common library (not served by any registry): own code, written
 * from the app's calls.
 */
package cn.tianqu.libs.app.common.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The one HTTP client of {@link BaseApi}: its requests are tied to the Context that made them.
 */
public class MyAsyncHttpClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    static RequestHandle get(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        return client.get(context, url, params, handler);
    }

    /**
     * Cancels the requests made for this Context.
     */
    public static void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        client.cancelRequests(context, mayInterruptIfRunning);
    }
}
