package com.zalleren.job.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.zalleren.job.R;
import com.zalleren.job.utils.UserDefaultData;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UserDefaultData.getInstance().setContext(context).setUserAgreement(true);
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }

    private MainActivity startOffline() {
        setOnline(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Job 3: an offline start shows the toast and the error screen with its description. */
    @Test
    public void offlineStartShowsErrorScreen() {
        MainActivity main = startOffline();
        assertEquals("请先设置网络！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.wv_main).getVisibility());
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "请先设置网络！", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }

    /** Job 4: the back key goes back in the WebView's history. */
    @Test
    public void backKeyGoesBackInWebView() {
        MainActivity main = startOffline();
        WebView webView = main.findViewById(R.id.wv_main);
        shadowOf(webView).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    /** Job 5: a tel:// link opens in another app. */
    @Test
    public void telLinkOpensInAnotherApp() {
        MainActivity main = startOffline();
        WebView webView = main.findViewById(R.id.wv_main);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel://10086"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel://10086", intent.getDataString());
    }
}
