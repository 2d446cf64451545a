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

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

    /** Job 1: with no agreement stored, start shows the agreement; either button stores it and opens home. */
    @Test
    public void agreementIsShownAndEitherButtonStoresIt() throws Exception {
        for (int button : new int[] {R.id.confirm_agree, R.id.reject_agree}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(HtmlActivity.class.getName(), next.getComponent().getClassName());

            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, next).setup().get();
            WebView webView = html.findViewById(R.id.html_webview);
            assertEquals("file:///android_asset/agreement.html", shadowOf(webView).getLastLoadedUrl());
            html.getAssets().open("agreement.html").close();

            html.findViewById(button).performClick();
            assertTrue(UserDefaultData.getInstance().setContext(html).getUserAgreement());
            assertEquals(MainActivity.class.getName(), shadowOf(html).getNextStartedActivity().getComponent().getClassName());
            UserDefaultData.getInstance().setContext(html).setUserAgreement(false);
        }
    }
}
