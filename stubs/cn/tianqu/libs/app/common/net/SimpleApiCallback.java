/*
 * Replaces the vendor's cn.tianqu common library (not served by any registry): own code, written
 * from the app's calls.
 */
package cn.tianqu.libs.app.common.net;

/**
 * Receives the text of a successful response, on the main thread.
 */
public interface SimpleApiCallback<T> {
    void onSuccess(T result);
}
