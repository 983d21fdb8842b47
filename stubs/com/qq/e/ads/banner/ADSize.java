/*
 * Stand-in for the GDT ad SDK (an ad service, not served): the size of a banner.
 */
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
