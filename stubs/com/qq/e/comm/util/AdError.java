/*
 * Stand-in for the GDT ad SDK (an ad service, not served): the error of an ad that failed to load.
 */
package com.qq.e.comm.util;

public class AdError {
}
