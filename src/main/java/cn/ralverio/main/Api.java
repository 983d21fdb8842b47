/*
 * Builds the app's two GET requests, an update check and an online-config fetch, through the get
 * method inherited from BaseApi. That method returns a Task and reports the response body to the
 * given SimpleApiCallback<String>. Callers reach both requests through one lazily created shared
 * instance.
 */
package cn.ralverio.main;

import android.content.Context;

import cn.tianqu.libs.app.common.net.BaseApi;
import cn.tianqu.libs.app.common.net.SimpleApiCallback;
import cn.tianqu.libs.app.common.net.Task;

import java.util.HashMap;
import java.util.Map;

public class Api extends BaseApi
{

    /*检查app更新*/
    public static final String APP_CHECK_UPDATE = "http://update3.appvendor.example/checkupdate.php?";

    private static Api instance = null;

    private Api()
    {
    }

    /**
     * Synchronized so that concurrent first calls cannot each create an instance; after the first
     * call every caller gets the same object.
     */
    public static synchronized Api getInstance()
    {
        if (instance == null)
        {
            instance = new Api();
        }

        return instance;
    }

    /**
     * 检查app更新
     *
     * @param context     Context
     * @param apiCallback SimpleApiCallback
     * @return Task
     */
    public Task checkAppUpdate(Context context, SimpleApiCallback<String> apiCallback)
    {
        // The version sent is a fixed literal rather than one read from the installed package.
        String strAppVer = "7.1.0";/*现网app版本*/
        Map<String, String> params = new HashMap<String, String>();
        params.put("appver", strAppVer);
        return get(context, APP_CHECK_UPDATE, params, apiCallback);
    }

    /**
     * 请求在线配置
     *
     * @param context
     * @param apiCallback
     * @return
     */
    public Task requestOnlineConfig(Context context, SimpleApiCallback<String> apiCallback)
    {
        HashMap<String, String> paramsMap = new HashMap<>();
        return get(context, "http://update4.appvendor.example/app_params.php", paramsMap, apiCallback);
    }

}
