/*
 * Stand-in for the GDT ad SDK (an ad service, not served): what a banner reports.
 */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(AdError adError);

    public abstract void onADReceiv();

    public void onADClosed() {
    }
}
