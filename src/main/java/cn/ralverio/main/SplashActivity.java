/*
 * Shows a splash screen that moves on to MainActivity after a fixed 3 s unless a splash ad takes
 * over. Unless the online config sets is_show_ad_kp to "0", an ad request starts 1.5 s in. When an
 * ad appears, it cancels the 3 s message, and a handler-driven countdown on the skip button leads
 * to MainActivity instead. The skip button, the ad's dismissal, the timer and the countdown all
 * end in go2Main.
 */
package cn.ralverio.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.ralverio.main.module.OnlineConfigModule;
import cn.tianqu.libs.app.common.net.MyAsyncHttpClient;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class SplashActivity extends AppCompatActivity
{

    /**
     * Message codes for the handler below: the fallback jump to MainActivity and one tick of the
     * skip countdown.
     */
    private static final int GO_2_MAIN_WHATEVER = 0x01;
    private static final int SPLASH_AD_COUNT_DOWN = 0x02;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case GO_2_MAIN_WHATEVER:
                    go2Main();
                    break;
                case SPLASH_AD_COUNT_DOWN:
                    countDown();
                    break;
            }
        }
    };

    private ImageView iv_Splash;
    private ViewGroup vg_Splash;
    private Button btn_Skip;
    private int countDown = 5;

    private OnlineConfigModule onlineConfigModule;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        onlineConfigModule = new OnlineConfigModule();

        iv_Splash = (ImageView) findViewById(R.id.iv_Splash);
        vg_Splash = (ViewGroup) findViewById(R.id.vg_Splash);
        btn_Skip = (Button) findViewById(R.id.btn_Skip);

        // Fallback for when no ad appears, since onNoAD does nothing; onADPresent removes this
        // message.
        handler.sendEmptyMessageDelayed(GO_2_MAIN_WHATEVER, 3000);

        btn_Skip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                go2Main();
            }
        });

        if (!TextUtils.equals((CharSequence) OnlineConfigModule.getOnlineConfig(this, "is_show_ad_kp", null), "0"))
        {
            vg_Splash.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showSpalshAD();
                }
            }, 1500);
        }

        onlineConfigModule.checkOnlineConfig(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Drops pending fallback and countdown messages so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        MyAsyncHttpClient.cancelRequests(this, true);
    }

    /**
     * 显示开屏广告
     */
    private void showSpalshAD()
    {
        new SplashAD(this, vg_Splash, btn_Skip, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", new SplashADListener()
        {
            @Override
            public void onADDismissed()
            {
                go2Main();
            }

            @Override
            public void onNoAD(AdError adError)
            {

            }

            @Override
            public void onADPresent()
            {
                iv_Splash.setVisibility(View.GONE);
                // Clearing all messages removes the pending 3 s fallback so it cannot cut the ad
                // short; the countdown then restarts from 5.
                handler.removeCallbacksAndMessages(null);
                btn_Skip.setVisibility(View.VISIBLE);

                countDown = 5;
                handler.sendEmptyMessage(SPLASH_AD_COUNT_DOWN);
            }

            @Override
            public void onADClicked()
            {

            }

            @Override
            public void onADTick(long millisUntilFinished)
            {

            }
        }, 5000);
    }

    private void go2Main()
    {
        // Several paths can call this: skip, dismissal, the timer and the countdown. Once finish
        // has run, isFinishing is true and later calls return, so MainActivity is started only
        // once.
        if (isFinishing())
        {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Each tick shows the current value and then decrements it, so the button reads 5, 4, 3, 2, 1,
     * 0 at one-second steps. After 0 is shown, the value drops to -1 and go2Main runs, about 5 s
     * after the first tick.
     */
    private void countDown()
    {
        btn_Skip.setText("跳过 " + countDown);

        countDown--;

        if (countDown < 0)
        {
            go2Main();
        }
        else
        {
            handler.sendEmptyMessageDelayed(SPLASH_AD_COUNT_DOWN, 1000);
        }
    }
}
