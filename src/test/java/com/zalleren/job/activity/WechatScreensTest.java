/*
 * Robolectric tests for the WeChat screens: MobileRegistActivity and BindUserActivity are opened
 * with an Intent carrying a WeiXinUser parsed from WANGWU and a state string, and LoginActivity is
 * built directly. The test class subscribes itself to the default EventBus and records every
 * WeiXin event, so assertSignedInAndHome can check that finishing sign-in posted the login type
 * and the token MyApp keeps. A StandInServer runs for each test.
 */
package com.zalleren.job.activity;

import static com.zalleren.job.service.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalleren.job.R;
import com.zalleren.job.bean.WeiXin;
import com.zalleren.job.bean.WeiXinUser;
import com.zalleren.job.service.StandInServer;
import com.zalleren.job.utils.MyApp;
import com.zalleren.job.wxapi.WXEntryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WechatScreensTest {
    /**
     * Only openid, unionid and nickname are set; the other WeiXinUser fields stay at their
     * defaults.
     */
    private static final String WANGWU = "{\"openid\":\"openid_wangwu\",\"unionid\":\"unionid_wangwu\",\"nickname\":\"王五\"}";
    private final List<WeiXin> events = new ArrayList<>();
    private StandInServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.start();
        // Registered before any screen opens so no WeiXin event posted during the test is missed;
        // tearDown unregisters it, and LoginActivity too when a test built one.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        server.stop();
        EventBus.getDefault().unregister(this);
        if (login != null) {
            EventBus.getDefault().unregister(login);
        }
    }

    @Subscribe
    public void onEvent(WeiXin weiXin) {
        events.add(weiXin);
    }

    private <T extends Activity> T open(Class<T> screen, String state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("weixinUser", new Gson().fromJson(WANGWU, WeiXinUser.class)).putExtra("state", state);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    private void assertSignedInAndHome(Activity screen, String state) throws Exception {
        // Sign-in is asynchronous, so the test waits until some activity is started before taking
        // it; events.get(0) is the first WeiXin event, which must hold the state as login type and
        // the token MyApp stored.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(state, events.get(0).getLoginType());
        assertEquals(MyApp.getInstance().getLoginInfo().getToken(), events.get(0).getWechatBindUserToken());
    }

    /** Job 9: a WeChat user registers by phone with the SMS code that the stand-in sends. */
    @Test
    public void registerByPhone() throws Exception {
        MobileRegistActivity regist = open(MobileRegistActivity.class, "jianjob_uesr");
        TextView codeButton = regist.findViewById(R.id.getMobilePhoneCode);
        assertEquals("王五", ((TextView) regist.findViewById(R.id.wechat_name)).getText().toString());
        // Ten digits keep the code button disabled; eleven enable it.
        type(regist, R.id.mobilePhone, "1380013800");
        assertFalse(codeButton.isEnabled());
        type(regist, R.id.mobilePhone, "13800138000");
        assertTrue(codeButton.isEnabled());

        codeButton.performClick();
        until(() -> "成功获取验证码！".equals(ShadowToast.getTextOfLatestToast()));
        // Idling the main looper one second lets the countdown tick once, after which the label
        // must read 60s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("60s", codeButton.getText().toString());

        // smsCode returns the code StandInServer holds for this phone under person.
        String code = server.smsCode("person", "13800138000");
        type(regist, R.id.password, "secret1");
        // Picks whichever of 1111 and 2222 differs from the real code, so the first submit always
        // uses a wrong one; the button is still enabled, since only the format decides enabling.
        type(regist, R.id.mobilePhoneCode, code.equals("1111") ? "2222" : "1111");
        assertTrue(regist.findViewById(R.id.bind_btn).isEnabled());
        regist.findViewById(R.id.bind_btn).performClick();
        until(() -> "验证码错误！".equals(ShadowToast.getTextOfLatestToast()));

        type(regist, R.id.mobilePhoneCode, code);
        regist.findViewById(R.id.bind_btn).performClick();
        assertSignedInAndHome(regist, "jianjob_uesr");
    }

    /** Job 10: a WeChat user binds an existing company account; a wrong password gets the stand-in's message. */
    @Test
    public void bindExistingAccount() throws Exception {
        BindUserActivity bind = open(BindUserActivity.class, "jianjob_company");
        type(bind, R.id.wechat_username, "zalleren");
        // After the wrong password events must stay empty, so no token event is posted on failure.
        type(bind, R.id.wechat_password, "wrong1");
        bind.findViewById(R.id.bind_btn).performClick();
        until(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(events.isEmpty());

        type(bind, R.id.wechat_password, "654321");
        bind.findViewById(R.id.bind_btn).performClick();
        assertSignedInAndHome(bind, "jianjob_company");
    }

    /** Jobs 9 and 10: each screen opens the other with the same WeChat user and state; cancel opens home. */
    @Test
    public void screensHandOnUserAndState() {
        // Each row pairs a starting screen with the screen its switch button must open; the second
        // instance of each row is then used to test cancel.
        Activity[][] screens = {{open(MobileRegistActivity.class, "jianjob_company"), open(BindUserActivity.class, "jianjob_company")},
                {open(BindUserActivity.class, "jianjob_company"), open(MobileRegistActivity.class, "jianjob_company")}};
        int[] buttons = {R.id.bindUser, R.id.mobile_register_btn};
        for (int i = 0; i < 2; i++) {
            // Index i picks the switch button: bindUser on the register screen,
            // mobile_register_btn on the bind screen.
            screens[i][0].findViewById(buttons[i]).performClick();
            Intent next = shadowOf(screens[i][0]).getNextStartedActivity();
            assertEquals(screens[i][1].getClass().getName(), next.getComponent().getClassName());
            assertEquals("王五", ((WeiXinUser) next.getSerializableExtra("weixinUser")).getNickname());
            assertEquals("jianjob_company", next.getStringExtra("state"));

            screens[i][1].findViewById(R.id.cancel_btn).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(screens[i][1]).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Job 12: LoginActivity enters home, and WeChat's answer signs a bound user in or sends one to binding as a person. */
    @Test
    public void loginScreen() throws Exception {
        // Kept in a field so tearDown can unregister it from the EventBus.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.enterHome).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Rows: openid, expected next screen and expected state extra. The bound user goes home
        // with no state extra; the unbound one reaches BindUserActivity with state jianjob_uesr,
        // not the 1 that the answer carried.
        String[][] answers = {{"openid_lisi", MainActivity.class.getName(), null}, {"openid_wangwu", BindUserActivity.class.getName(), "jianjob_uesr"}};
        for (String[] answer : answers) {
            login.findViewById(R.id.wechatLogin).performClick();
            Robolectric.buildActivity(WXEntryActivity.class, server.wechatAnswer(login, answer[0], "1")).setup();
            until(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(answer[1], next.getComponent().getClassName());
            assertEquals(answer[2], next.getStringExtra("state"));
        }
    }

    /** The rules that enable registering: a mainland phone number, a 4-digit code, a 6-20 character password. */
    @Test
    public void registerInputRules() {
        MobileRegistActivity regist = open(MobileRegistActivity.class, "jianjob_uesr");
        // Each case is phone, code, password and the expected enabled state at the boundaries: 147
        // passes but 146 fails, 12 digits fail, codes of 3 and 5 digits fail, and passwords of 5
        // and 21 characters fail while 6 and 20 pass.
        String[][] cases = {
                {"13800138000", "1234", "123456", "true"}, {"14712345678", "1234", "12345678901234567890", "true"},
                {"14612345678", "1234", "123456", "false"}, {"138001380001", "1234", "123456", "false"},
                {"13800138000", "123", "123456", "false"}, {"13800138000", "12345", "123456", "false"},
                {"13800138000", "1234", "12345", "false"}, {"13800138000", "1234", "123456789012345678901", "false"}};
        for (String[] c : cases) {
            type(regist, R.id.mobilePhone, c[0]);
            type(regist, R.id.mobilePhoneCode, c[1]);
            type(regist, R.id.password, c[2]);
            // The joined case becomes the assertion message, naming the failing row.
            assertEquals(String.join(" ", c), Boolean.parseBoolean(c[3]), regist.findViewById(R.id.bind_btn).isEnabled());
        }
    }
}
