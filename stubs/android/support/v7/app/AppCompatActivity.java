/*
 * Stand-in for appcompat-v7's AppCompatActivity (the support library is not served): the platform
 * Activity, which is all the app uses of it.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat's, no getSupportActionBar or getSupportFragmentManager.
 */
public class AppCompatActivity extends Activity {
}
