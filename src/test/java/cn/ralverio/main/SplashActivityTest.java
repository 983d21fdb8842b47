/*
 * Tests SplashActivity's timing on Robolectric's paused main looper, which advance moves forward.
 * With the splash ad turned off in the config, MainActivity follows after three seconds, or at
 * once on skip. With the default config, the splash image hides, the skip button counts down from
 * 5, and MainActivity follows when the count reaches 0.
 */
package cn.ralverio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import cn.ralverio.main.module.OnlineConfigModule;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Stub.serve(Stub.DEFAULT_DATA);
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A completed hand-over means MainActivity was started and the splash is finishing.
     */
    private static void assertStartedMain(Activity splash) {
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAdGoesToMainAfterThreeSecondsOrAtOnceOnSkip() throws Exception {
        Stub.serve(Stub.data("7.1.0", "is_show_ad_kp=0\n"));
        new OnlineConfigModule().checkOnlineConfig(RuntimeEnvironment.getApplication());
        Stub.waitFor(() -> OnlineConfigModule.hasOnlineConfig(RuntimeEnvironment.getApplication()));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing starts after 2900 ms, and 200 ms more crosses 3000, so the hand-over happens
        // between the two checks.
        advance(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        advance(200);
        assertStartedMain(splash);

        Activity skipped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        skipped.findViewById(R.id.btn_Skip).performClick();
        assertStartedMain(skipped);
        // After a skip, the pending timer must not start MainActivity a second time.
        advance(3000);
        assertNull(shadowOf(skipped).getNextStartedActivity());
    }

    @Test
    public void splashAdCountsDownOnSkipButtonThenGoesToMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button skip = (Button) splash.findViewById(R.id.btn_Skip);
        assertEquals(View.GONE, skip.getVisibility());
        // By 1600 ms the image is hidden and the button shows 5. Four seconds later it shows 1, so
        // it counts once per second, and the step past 6000 ms shows 0 and hands over.
        advance(1600);
        assertEquals(View.GONE, splash.findViewById(R.id.iv_Splash).getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("跳过 5", skip.getText().toString());
        advance(4000);
        assertEquals("跳过 1", skip.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        advance(1200);
        assertEquals("跳过 0", skip.getText().toString());
        assertStartedMain(splash);
    }
}
