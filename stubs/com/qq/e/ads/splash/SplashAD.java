/*
 * Stand-in for the GDT ad SDK (an ad service, not served): fetches and shows no ad; it reports
 * onADPresent to its listener at once, and the app runs its own skip countdown.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SplashAD {

    public SplashAD(Activity activity, ViewGroup container, View skipContainer, String appId, String posId,
                    SplashADListener listener, int fetchDelay) {
        listener.onADPresent();
    }
}
