/*
 * Replaces the vendor's cn.tianqu common library (not served by any registry): own code, written
 * from the app's calls.
 */
package cn.tianqu.libs.app.common.net;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class BaseApi {

    /**
     * GET of url with params as its query; the response text reaches callback.onSuccess on the
     * main thread. A failed request calls nothing.
     */
    protected Task get(Context context, String url, Map<String, String> params, final SimpleApiCallback<String> callback) {
        final Task task = new Task();
        task.handle = MyAsyncHttpClient.get(context, url, new RequestParams(params), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFinish() {
                task.handled = true;
            }
        });
        return task;
    }

    /**
     * Parses a JSON array; throws com.alibaba.fastjson.JSONException on malformed input.
     */
    public static <T> List<T> parse2List(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
