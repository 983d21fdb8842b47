/*
 * Serves key/value settings downloaded from a server and kept in a local object cache, converting
 * each stored string to the type of the caller's default. checkOnlineConfig fetches the list when
 * a network is connected, builds a map, notifies callbacks registered under matching keys, clears
 * them and saves the map. getOnlineConfig reads that cached map, and while no map is cached and no
 * fetch has finished it records the caller's callback under its key. isReddotAd reads the "reddot"
 * setting through getOnlineConfig.
 */
package cn.ralverio.main.module;

import android.content.Context;
import android.text.TextUtils;

import cn.ralverio.main.Api;
import cn.ralverio.main.bean.OnlineConfig;
import cn.tianqu.libs.app.common.NetworkUtil;
import cn.tianqu.libs.app.common.SaveObjectUtils;
import cn.tianqu.libs.app.common.net.BaseApi;
import cn.tianqu.libs.app.common.net.SimpleApiCallback;
import cn.tianqu.libs.app.common.net.Task;

import com.alibaba.fastjson.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineConfigModule {
    /**
     * Static state shared by getOnlineConfig and the fetch callback; put replaces any earlier
     * callback for the same key, so only the last one per key is notified.
     */
    private static Map<String, OnlineConifgCallback> callbackMap = new HashMap<String, OnlineConifgCallback>();

    /**
     * Stays null until checkOnlineConfig runs with a network, so callbacks are still recorded
     * before any fetch starts.
     */
    private static Task taskCheckOnlineConfig;

    public static Object getOnlineConfig(Context context, String key, Object defVal) {
        return getOnlineConfig(context, key, defVal, null);
    }

    /**
     * With defVal 0 and a cached "15" the result is Integer 15; a cached "abc" throws
     * NumberFormatException, which is caught, so 0 is returned; a default of any other type, such
     * as Boolean, gets the raw string.
     */
    public static Object getOnlineConfig(Context context, String key, Object defVal, OnlineConifgCallback callback) {
        Object value = defVal;
        @SuppressWarnings("unchecked")
        Map<String, String> onlineConfigMap = (Map<String, String>) SaveObjectUtils.getObjectFromCache(context, OnlineConfig.class.getSimpleName());
        if (onlineConfigMap != null) {
            String onlineConfigVal = onlineConfigMap.get(key);
            if (onlineConfigVal != null) {
                // A null default means the raw string is returned unconverted.
                if (defVal == null) {
                    value = onlineConfigVal;
                } else {
                    try {
                        if (defVal instanceof Integer) {
                            value = Integer.valueOf(onlineConfigVal);
                        } else if (defVal instanceof Long) {
                            value = Long.valueOf(onlineConfigVal);
                        } else {
                            value = onlineConfigVal;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // No cached config yet: remember the callback so it is notified once the config arrives
            if (taskCheckOnlineConfig == null || !taskCheckOnlineConfig.isFinished()) {
                // Callbacks are stored only when no map is cached at all; if a map exists but
                // lacks the key, the callback is dropped and never called.
                if (callback != null) {
                    callbackMap.put(key, callback);
                }
            }
        }
        return value;
    }

    /**
     * True for any cached map, even an empty one.
     */
    public static boolean hasOnlineConfig(Context context) {
        boolean hasOfflineConfig = false;
        @SuppressWarnings("unchecked")
        Map<String, String> onlineConfigMap = (Map<String, String>) SaveObjectUtils.getObjectFromCache(context, OnlineConfig.class.getSimpleName());
        if (onlineConfigMap != null) {
            hasOfflineConfig = true;
        }
        return hasOfflineConfig;
    }

    public interface OnlineConifgCallback {
        public void onGetOnlineConfigSuccess(String val);
    }

    /**
     * Unlike the other members this is an instance method; with no network it does nothing and
     * leaves the previous task in place.
     */
    public void checkOnlineConfig(final Context context) {
        if (NetworkUtil.isNetworkConnected(context)) {
            taskCheckOnlineConfig = Api.getInstance().requestOnlineConfig(context, new SimpleApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        List<OnlineConfig> onlineConfigList = BaseApi.parse2List(response, OnlineConfig.class);
                        Map<String, String> onlineConfigMap = new HashMap<String, String>();
                        if (onlineConfigList != null) {
                            OnlineConfig onlineConfig;
                            OnlineConifgCallback callback;
                            for (int i = 0; i < onlineConfigList.size(); i++) {
                                onlineConfig = onlineConfigList.get(i);
                                // For a key repeated in the list the later value wins in the map,
                                // but the callback runs for every occurrence because the map is
                                // cleared only after the loop.
                                onlineConfigMap.put(onlineConfig.getKey(), onlineConfig.getValue());
                                callback = callbackMap.get(onlineConfig.getKey());
                                if (callback != null) {
                                    callback.onGetOnlineConfigSuccess(onlineConfig.getValue());
                                }
                            }
                        }
                        // A null list still clears callbacks and saves an empty map, after which
                        // hasOnlineConfig returns true; a JSONException skips both steps.
                        callbackMap.clear();
                        SaveObjectUtils.saveObjToCache(context, OnlineConfig.class.getSimpleName(), onlineConfigMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static boolean isReddotAd(Context context, String configName) {
        boolean isReddotAd = false;
        String adIdsSettingOnline = (String) getOnlineConfig(context, "reddot", null);
        if (!TextUtils.isEmpty(adIdsSettingOnline)) {
            // The bar is escaped because split takes a regex; with "a|b" and a name "banner_b" the
            // result is true, and an empty piece such as in "a||b" matches every name.
            String[] adIds = adIdsSettingOnline.split("\\|");
            for (String reddotAdId : adIds) {
                if (configName.contains(reddotAdId)) {
                    isReddotAd = true;
                    break;
                }
            }
        }
        return isReddotAd;
    }
}
