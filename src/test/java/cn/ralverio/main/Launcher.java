/*
 * Runs the app under Robolectric for a set time, starting from the activity named by the activity
 * property with a launcher intent. A loop advances time in 100 ms steps and reports each newly
 * loaded page to the WebView's client. It also switches to any activity the current one starts.
 * When time runs out, it prints the last activity's view tree, the alert dialogs still showing and
 * the latest toast to standard output.
 */
package cn.ralverio.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would (Robolectric is the host) against the stub server, follows each
 * activity it starts and prints the screen. -Dactivity=Main|Test|SplashActivity, -Dseconds=8
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Last page URL reported to the client: it keeps the same page from being reported twice and
     * is printed beside each WebView.
     */
    private String loaded;

    @Test
    public void start() throws Exception {
        Stub.serve(Stub.DEFAULT_DATA);
        // The property holds a simple class name in the app package, SplashActivity by default, or
        // for example Main or Test.
        Class<?> first = Class.forName("cn.ralverio.main." + System.getProperty("activity", "SplashActivity"));
        Activity activity = launch(first, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Run time comes from the seconds property, 8 by default, which gives 8000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 8);
        while (System.currentTimeMillis() < end) {
            Stub.idle(100);
            // Robolectric's WebView loads nothing: report each new page as loaded, as the engine would
            WebView webView = (WebView) activity.findViewById(R.id.webView);
            String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            // javascript: URLs are script calls into the current page, not new pages, so they are
            // not reported.
            if (url != null && !url.startsWith("javascript:") && !url.equals(loaded)) {
                loaded = url;
                shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as view intents for links, name no activity class
            // to build, so they are skipped.
            if (next != null && next.getComponent() != null) {
                activity = launch(Class.forName(next.getComponent().getClassName()), next);
            }
        }
        print(activity);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Class<?> cls, Intent intent) {
        System.out.println("start " + cls.getSimpleName());
        // Sets the component so the built activity receives an intent addressed to itself.
        intent.setClassName("cn.ralverio.main", cls.getName());
        return Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
    }

    private void print(Activity activity) {
        // The finishing marker shows that the activity has called finish.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // Only alert dialogs still showing are printed; other dialog types, such as progress
        // dialogs, are left out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ShadowAlertDialog d = shadowOf((AlertDialog) dialog);
                System.out.println("dialog: " + d.getTitle() + " / " + d.getMessage());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        // Visible views get no marker; other views are marked gone or invisible.
        line += view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            line += " page=" + loaded;
        }
        System.out.println(line);
        // The walk stops at a WebView and does not print its inner children. Other groups are
        // printed depth first, each level indented two more spaces.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
