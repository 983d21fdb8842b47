/*
 * Stand-in for Umeng analytics' MobclickAgent (the served 8.0.0 fails the JVM's verifier here, and
 * it would report to outside servers): records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void setDebugMode(boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
