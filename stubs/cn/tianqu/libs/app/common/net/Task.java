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
    private final RequestHandle handle;

    Task(RequestHandle handle) {
        this.handle = handle;
    }

    public boolean isFinished() {
        return handle.isFinished();
    }
}
