/*
 * Replaces the vendor's cn.tianqu common library (not served by any registry): own code, written
 * from the app's calls.
 */
package cn.tianqu.common.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tianqu.libs.app.common.net.BaseApi;
import cn.tianqu.libs.app.common.net.SimpleApiCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the update server whether a version newer than the installed one exists, and offers it.
 */
public class UpdateManager extends BaseApi {
    private static final String CHECK_UPDATE_URL = "http://update3.appvendor.example/checkupdate.php?";
    private static UpdateManager instance;

    public static synchronized UpdateManager getUpdateManager() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * @param showNoUpdate also say so when the installed version is the newest
     */
    public void checkAppUpdate(final Context context, final boolean showNoUpdate) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("appver", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        get(context, CHECK_UPDATE_URL, params, new SimpleApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject reply;
                try {
                    reply = JSON.parseObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                final String url = reply == null ? null : reply.getString("url");
                if (reply != null && reply.getBooleanValue("update") && !TextUtils.isEmpty(url)) {
                    String[] changelog = reply.getObject("changelog", String[].class);
                    new AlertDialog.Builder(context)
                            .setTitle("发现新版本v" + reply.getString("ver"))
                            .setMessage(changelog == null ? "" : TextUtils.join("\n", changelog))
                            .setNegativeButton("下次吧", null)
                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            })
                            .show();
                } else if (showNoUpdate) {
                    Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
