/*
 * Robolectric tests drive MainActivity against a StandInServer started for each test, whose base
 * address plus a slash is the expected home page. start() sets or clears the shadow
 * ConnectivityManager's active network before building the activity, and startHome also waits for
 * home to load. Results are read from the WebView's last loaded URL, where calls to the page
 * appear as javascript:jarsrcAction strings, and from the latest toast, dialog and started Intent.
 */
package com.zalleren.job.activity;

import static com.zalleren.job.service.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.zalleren.job.R;
import com.zalleren.job.bean.WeiXin;
import com.zalleren.job.bean.WeiXinUser;
import com.zalleren.job.service.StandInServer;
import com.zalleren.job.utils.MyApp;
import com.zalleren.job.utils.UserDefaultData;
import com.zalleren.job.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured once so start() can put the default network back after passing null to go offline.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private StandInServer server;
    private String home;
    /**
     * Last activity built, kept so tearDown can unregister it from the process-wide default
     * EventBus; otherwise it would still receive WeiXin events posted by later tests.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A stored agreement keeps MainActivity from opening the agreement screen that
        // HtmlActivityTest covers.
        UserDefaultData.getInstance().setContext(context).setUserAgreement(true);
        server = new StandInServer();
        home = server.start() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
        if (EventBus.getDefault().isRegistered(main)) {
            EventBus.getDefault().unregister(main);
        }
    }

    private MainActivity start(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startHome() throws InterruptedException {
        MainActivity main = start(true);
        // The config request answers asynchronously on the main thread, so the load is awaited
        // with until instead of asserted at once.
        until(() -> home.equals(lastUrl(main)));
        return main;
    }

    private static String lastUrl(MainActivity main) {
        // The shadow keeps the last loadUrl argument, so after a JavaScript call this returns that
        // javascript: string rather than the page address.
        return shadowOf((WebView) main.findViewById(R.id.wv_main)).getLastLoadedUrl();
    }

    private static View findText(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects views under the decor view whose text contains the string, ignoring case;
        // get(0) throws IndexOutOfBoundsException when none match.
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Job 2: start fetches the config, keeps it and loads its page; the first finished page gets appInit. */
    @Test
    public void homeLoadsConfiguredPage() throws Exception {
        MainActivity main = startHome();
        assertEquals(home, MyApp.getInstance().getConfig().getTouch_web_url());
        WebView webView = main.findViewById(R.id.wv_main);
        // Robolectric runs no real page load, so the test invokes onPageFinished itself to trigger
        // the appInit call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, home);
        assertEquals("javascript:jarsrcAction('appInit', '你好', '');", lastUrl(main));
    }

    /** Job 3: an offline start shows the toast and the error screen; retry, once online, loads the page. */
    @Test
    public void offlineStartShowsErrorScreenAndRetryLoadsPage() throws Exception {
        MainActivity main = start(false);
        assertEquals("请先设置网络！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.wv_main).getVisibility());
        // The message must be both toasted and on a visible view, so findText's result is checked
        // with isShown rather than for mere presence.
        assertTrue(findText(main, "请先设置网络！").isShown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        findText(main, "重试").performClick();
        until(() -> home.equals(lastUrl(main)));
        assertTrue(main.findViewById(R.id.wv_main).isShown());
    }

    /** Job 4: the back key goes back in the WebView's history. */
    @Test
    public void backKeyGoesBackInWebView() {
        MainActivity main = start(false);
        WebView webView = main.findViewById(R.id.wv_main);
        // With history reported, the back key must be consumed, returning true, and call goBack
        // exactly once.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The second instance, blank, starts without a stored agreement and with no WebView
        // history, and a full down-then-up back press must finish it; each setUp stores agreement
        // true again.
        UserDefaultData.getInstance().setContext(context).setUserAgreement(false);
        MainActivity blank = Robolectric.buildActivity(MainActivity.class).setup().get();
        blank.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        blank.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(blank.isFinishing());
    }

    /** Job 5: tel:// and tel: links open in another app. */
    @Test
    public void telLinkOpensInAnotherApp() {
        MainActivity main = start(false);
        WebView webView = main.findViewById(R.id.wv_main);
        for (String link : new String[] {"tel://10086", "tel:10086"}) {
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
    }

    /** Jobs 6 and 7: the page's password logins give it the stand-in's token; a wrong password, the stand-in's message. */
    @Test
    public void pagePasswordLoginsGiveTokenToPage() throws Exception {
        MainActivity main = startHome();
        WebView webView = main.findViewById(R.id.wv_main);
        // Rows: account type in the path, name/password segment, and the JavaScript action that
        // must receive the token.
        String[][] logins = {{"user", "zhangsan/123456", "setAppPersonToken"}, {"company", "zalleren/654321", "setAppCompanyToken"}};
        for (String[] login : logins) {
            // Only the URL is intercepted; the login is a network request, so the loop waits for
            // the row's action name in the last URL, and the token sent must be the one MyApp now
            // holds.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, home + "mobileapp/" + login[0] + "/pwdlogin/" + login[1]);
            until(() -> lastUrl(main).contains(login[2]));
            String token = MyApp.getInstance().getLoginInfo().getToken();
            assertNotNull(token);
            assertEquals("javascript:jarsrcAction('" + login[2] + "', '" + token + "', '{}');", lastUrl(main));
        }

        // A rejected password must toast the server's message and leave the page untouched, so the
        // last URL is compared before and after.
        String before = lastUrl(main);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, home + "mobileapp/user/pwdlogin/zhangsan/wrong");
        until(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, lastUrl(main));
    }

    /** Job 8: WeChat sign-in from the page; a bound user's token reaches the page, an unbound one registers by phone. */
    @Test
    public void pageWechatSignIn() throws Exception {
        MainActivity main = startHome();
        WebView webView = main.findViewById(R.id.wv_main);
        // Rows: the action parameter of the wxlogin URL, the state carried by the WeChat answer,
        // and the expected JavaScript action.
        String[][] signIns = {{"per", "jianjob_uesr", "setAppPersonToken"}, {"com", "jianjob_company", "setAppCompanyToken"}};
        for (String[] signIn : signIns) {
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, home + "public/oauth/wxlogin.aspx?action=" + signIn[0]));
            // Intercepting wxlogin must show a loading dialog at once; it must be gone after the
            // token reaches the page.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // WXEntryActivity is built with the Intent that StandInServer.wechatAnswer returns, so
            // the answer goes through the real onResp path.
            Robolectric.buildActivity(WXEntryActivity.class, server.wechatAnswer(main, "openid_lisi", signIn[1])).setup();
            until(() -> lastUrl(main).contains(signIn[2]));
            assertEquals("javascript:jarsrcAction('" + signIn[2] + "', '" + MyApp.getInstance().getLoginInfo().getToken() + "', '{}');", lastUrl(main));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, home + "public/oauth/wxlogin.aspx?action=per");
        // Posting the SENDAUTH event directly skips WXEntryActivity; with code 'used' the only
        // check is that the dialog closes, so this path must end the wait without a token.
        WeiXin invalidCode = new WeiXin();
        invalidCode.setType(ConstantsAPI.COMMAND_SENDAUTH);
        invalidCode.setCode("used");
        invalidCode.setState("jianjob_uesr");
        EventBus.getDefault().post(invalidCode);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, home + "public/oauth/wxlogin.aspx?action=per");
        // For openid_wangwu no token arrives; MainActivity must instead start MobileRegistActivity
        // with the WeiXinUser and the original state.
        Robolectric.buildActivity(WXEntryActivity.class, server.wechatAnswer(main, "openid_wangwu", "jianjob_uesr")).setup();
        // peekNextStartedActivity looks without consuming the Intent, which getNextStartedActivity
        // then takes.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(MobileRegistActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("王五", ((WeiXinUser) register.getSerializableExtra("weixinUser")).getNickname());
        assertEquals("jianjob_uesr", register.getStringExtra("state"));
    }

    /** Job 11: a token event gives the page the token of its login type. */
    @Test
    public void tokenEventGivesPageToken() {
        // An offline start is enough since the event needs no request; type is left unset, so it
        // counts as a token event, and the login type alone picks the action for the same token
        // t1.
        MainActivity main = start(false);
        WeiXin weiXin = new WeiXin();
        weiXin.setLoginType("jianjob_company");
        weiXin.setWechatBindUserToken("t1");
        EventBus.getDefault().post(weiXin);
        assertEquals("javascript:jarsrcAction('setAppCompanyToken', 't1', '{}');", lastUrl(main));
        weiXin.setLoginType("jianjob_uesr");
        EventBus.getDefault().post(weiXin);
        assertEquals("javascript:jarsrcAction('setAppPersonToken', 't1', '{}');", lastUrl(main));
    }
}
