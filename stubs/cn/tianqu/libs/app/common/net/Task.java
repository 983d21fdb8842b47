/*
 * Replaces the vendor's cn.tianqu common library (not served by any registry): own code, written
 * from the app's calls.
 */
package cn.tianqu.libs.app.common.net;

import com.loopj.android.http.RequestHandle;

/**
 * A request under way.
 */
public class Task {
    RequestHandle handle;
    boolean handled;

    /**
     * True once the response has been handled on the main thread (its callback has run), or the
     * request was cancelled.
     */
    public boolean isFinished() {
        return handled || handle.isCancelled();
    }
}
