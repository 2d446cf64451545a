/*
 * Robolectric test that follows MainActivity into HtmlActivity with no agreement stored, once per
 * button, and reads the stored flag back through UserDefaultData.
 */
package com.zalleren.job.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zalleren.job.R;
import com.zalleren.job.utils.UserDefaultData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

    /** Job 1: with no agreement stored, start shows the agreement; agreeing stores it and opens home, rejecting closes the app. */
    @Test
    public void agreementIsShownAndOnlyAgreeingStoresIt() throws Exception {
        // Reject runs first: once confirm stores true, a new MainActivity would no longer open
        // HtmlActivity.
        for (int button : new int[] {R.id.reject_agree, R.id.confirm_agree}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(HtmlActivity.class.getName(), next.getComponent().getClassName());

            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, next).setup().get();
            WebView webView = html.findViewById(R.id.html_webview);
            assertEquals("file:///android_asset/agreement.html", shadowOf(webView).getLastLoadedUrl());
            // Opening the asset proves agreement.html is packaged, beyond its URL having been
            // requested.
            html.getAssets().open("agreement.html").close();

            html.findViewById(button).performClick();
            boolean agreed = button == R.id.confirm_agree;
            assertEquals(agreed, UserDefaultData.getInstance().setContext(html).getUserAgreement());
            // Only agreeing starts another screen; rejecting must instead leave the activity
            // finishing.
            assertEquals(agreed, shadowOf(html).getNextStartedActivity() != null);
            assertTrue(agreed || html.isFinishing());
        }
        // Clears the flag in shared preferences so later tests start without an agreement.
        UserDefaultData.getInstance().setContext(RuntimeEnvironment.getApplication()).setUserAgreement(false);
    }
}
