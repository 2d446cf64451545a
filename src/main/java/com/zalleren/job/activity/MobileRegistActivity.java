/*
 * Lets a WeChat user who has no account yet register with a phone number, either as a company or
 * as a person, chosen by the "state" extra. onCreate reads the WeChat profile from the launching
 * Intent, shows its avatar and nickname, and wires text watchers that enable the code and bind
 * buttons only while the inputs pass local checks. The code button starts a 60-second countdown
 * and requests an SMS code. The bind button posts the WeChat profile plus phone, code and
 * password. On success it stores the login, posts the new token on EventBus and opens
 * MainActivity.
 */
package com.zalleren.job.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.zalleren.job.R;
import com.zalleren.job.adapter.TextWatcherAdapter;
import com.zalleren.job.bean.LoginInfo;
import com.zalleren.job.bean.MobilePhoneCode;
import com.zalleren.job.bean.WeiXin;
import com.zalleren.job.bean.WeiXinUser;
import com.zalleren.job.constant.Constants;
import com.zalleren.job.service.GeneralServiceOb;
import com.zalleren.job.utils.MD5Utils;
import com.zalleren.job.utils.MyApp;
import com.zalleren.job.utils.StatusBarUtil;
import com.zalleren.job.widget.RoundImageView;

import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述：微信用户手机号注册页面
 */

public class MobileRegistActivity extends BaseActivity {
    private TextView mBindBtn;
    private TextView mCancelBtn;
    private RoundImageView mRoundImageView;
    private EditText mMobilePhone;
    private EditText mMobilePhoneCode;
    private EditText mPassword;
    private TextView mMobilePhoneCodeBtn;
    private TextView mWechatName;
    private TextView mBindUserBtn;
    /**
     * Cached copies of the trimmed inputs; the text watchers and both request methods overwrite
     * them from the fields before use.
     */
    private String mobilePhone;
    private String mobilePhoneCode;
    private String password;

    /**
     * Created at field initialisation, which runs on the thread that builds the Activity, so the
     * countdown runnables run on the UI thread and may touch views.
     */
    protected Handler taskHandler = new Handler(Looper.myLooper());
    /**
     * Seconds left on the code button; showVerifyCodeInfo resets it to 60 and each tick decrements
     * it once.
     */
    private int verifyCodeCountdown = 60;
    private Toolbar mToolbar;
    /**
     * Read from the Intent; only "jianjob_company" and "jianjob_uesr" select a toast and request
     * paths. The value is also forwarded to BindUserActivity and sent as the event's login type.
     */
    private String state; //状态字符串，用于标记注册的是个人还是公司信息。
    private WeiXinUser weiXinUser; //微信用户信息，用于显示。

    private static final int DELAY_MILLIS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_regist);

        // Views must be looked up before initData and initListener dereference them.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        // The phone field gets both watchers: one gates the code button, and one re-checks the
        // bind button.
        mMobilePhone.addTextChangedListener(mobileCodeAdapter);
        mMobilePhone.addTextChangedListener(passwordAdapter);
        mMobilePhoneCode.addTextChangedListener(passwordAdapter);
        mPassword.addTextChangedListener(passwordAdapter);

        mMobilePhoneCodeBtn.setOnClickListener(v -> {
            // The countdown starts before the request, so the button is locked even if the request
            // fails.
            showVerifyCodeInfo();
            wechatUserGetMobileCode();  // 请求手机验证码接口
        });

        mBindBtn.setOnClickListener(v -> {
            wechatRegistByMobile();
        });

        mCancelBtn.setOnClickListener(v -> {
            // Cancelling returns to MainActivity and finishes, so this screen is not left on the
            // back stack.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        mBindUserBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, BindUserActivity.class);
            // The same WeChat profile and state are handed on, so the bind screen works for the
            // same user and account type.
            intent.putExtra("weixinUser",weiXinUser);
            intent.putExtra("state",state);
            startActivity(intent);
            finish();
        });
    }

    private void initData() {
        int color = getResources().getColor(R.color.viewBg1);
        // The status bar and the toolbar get the same viewBg1 colour, so they read as one strip;
        // 100 is passed to StatusBarUtil as the third argument.
        StatusBarUtil.setColor(this, color, 100);
        mToolbar.setBackgroundColor(color);
        StatusBarUtil.setLightMode(this);

        //获取上一页面传递过来的数据。
        Intent intent = getIntent();
        weiXinUser = (WeiXinUser) intent.getSerializableExtra("weixinUser");
        state = intent.getStringExtra("state");
        if ("jianjob_company".equals(state)) { //手机号注册公司信息。
            showShortToast("微信用户手机注册公司信息！");
        } else if ("jianjob_uesr".equals(state)) { //手机号注册个人信息。
            showShortToast("微信用户手机注册个人信息！");
        }

        // The placeholder shows until the WeChat avatar URL loads.
        Glide.with(this).load(weiXinUser.getHeadimgurl()).placeholder(R.drawable.person).into(mRoundImageView);
        mWechatName.setText(weiXinUser.getNickname());
    }

    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mRoundImageView = findViewById(R.id.roundImageView);
        mWechatName = findViewById(R.id.wechat_name);
        mMobilePhone = findViewById(R.id.mobilePhone);
        mMobilePhoneCode = findViewById(R.id.mobilePhoneCode);
        mPassword = findViewById(R.id.password);
        mMobilePhoneCodeBtn = findViewById(R.id.getMobilePhoneCode);
        mBindBtn = findViewById(R.id.bind_btn);
        mCancelBtn = findViewById(R.id.cancel_btn);
        mBindUserBtn = findViewById(R.id.bindUser);
    }

    /**
     * 请求获取手机验证码。
     */
    private void wechatUserGetMobileCode() {
        // The endpoint is chosen by state. It stays empty when state is neither known value.
        String path = "";
        if ("jianjob_company".equals(state)) {  //用于公司手机验证码获取。
            path = "user/wechatCompanyRegist/getMobileCode";
        } else if ("jianjob_uesr".equals(state)) { //用于个人手机验证码获取。
            path = "user/wechatPersonRegist/getMobileCode";
        }
        Map<String, Object> params = GeneralServiceOb.create().buildParamsWithoutToken();
        mobilePhone = mMobilePhone.getText().toString().trim();
        String timestamp = System.currentTimeMillis() + "";
        params.put("mobilePhone", mobilePhone);
        params.put("timestamp", timestamp);
        // The signature is the MD5 of the shared constant, the phone and the same timestamp sent
        // in params, so the code is tied to this exact phone and time. For example, phone
        // 13812345678 at time 1700000000000 hashes the constant followed by
        // "138123456781700000000000".
        String code = MD5Utils.md5(String.format("%s%s%s", Constants.MOBILE_PHONE_ENCRYPT_CODE, mobilePhone, timestamp));
        params.put("code", code);
        // The result is handled only in doOnNext, which shows a toast. The call has no other
        // effect on this screen.
        GeneralServiceOb.create()
                .getDataResult(path, params, MobilePhoneCode.class)
                .doOnNext(result -> {
            if (result.isSuccess()) {
                showShortToast("成功获取验证码！");
            } else {
                showShortToast(result.message);
            }
        }).subscribe();
    }

    /**
     * 微信用户手机验证注册
     */

    private void wechatRegistByMobile() {
        String path = "";
        if ("jianjob_company".equals(state)) {  //用于公司手机注册。
            path = "user/wehcatRegist/companyMobile";
        } else if ("jianjob_uesr".equals(state)) { //用于个人手机注册。
            path = "user/wehcatRegist/personMobile";
        }

        // The body nests all WeChat and phone data under one "data" key.
        Map<String, Object> params = getWechatUserRegistParams();
        GeneralServiceOb.create()
                .postDataResult(path, params, LoginInfo.class)
                .doOnNext(result -> {
            if (result.isSuccess()) {
                LoginInfo loginInfo = result.getData();
                // The login is stored app-wide before MainActivity starts, so the next screen can
                // read it.
                MyApp.getInstance().setLoginInfo(loginInfo);
                Intent intent = new Intent(this, MainActivity.class);
                //EventBus传递微信登录的用户绑定的token。
                WeiXin wechatUserWechatBind = new WeiXin();
                wechatUserWechatBind.setLoginType(state);
                wechatUserWechatBind.setWechatBindUserToken(loginInfo.getToken());
                // Subscribers receive the account type and the new token through this WeiXin
                // event.
                EventBus.getDefault().post(wechatUserWechatBind);
                startActivity(intent);
                finish();
            } else {
                showShortToast(result.message);
            }
        }).subscribe();
    }

    private Map<String, Object> getWechatUserRegistParams() {
        Map<String, Object> params = GeneralServiceOb.create().buildParamsWithoutToken();
        //拼接wechatData参数数据。
        Map<String, Object> wechatData = GeneralServiceOb.create().buildParamsWithoutToken();
        wechatData.put("weixinUnionid", weiXinUser.getUnionid());  //微信用户唯一标识符。
        wechatData.put("weixinOfficialId", Constants.WECHAT_APPID);  //微信用户所关注的公众号。
        wechatData.put("weixinOpenid", weiXinUser.getOpenid());  //该微信所唯一标识的openId；
        // Always sent as 0, meaning not subscribed.
        wechatData.put("subscribe", 0);  //是否关注（0-否，1-是）
        wechatData.put("nickname", weiXinUser.getNickname());  //呢称
        wechatData.put("sex", weiXinUser.getSex());  //1为男性，2为女性。
        wechatData.put("province", weiXinUser.getProvince()); //用户省份
        wechatData.put("city", weiXinUser.getCity());  //用户城市
        wechatData.put("country", weiXinUser.getCountry());  //国家
        wechatData.put("headimgurl", weiXinUser.getHeadimgurl()); //头像
        wechatData.put("privilege", weiXinUser.getPrivilege()); //用户特权信息
        //拼接手机注册的数据信息。
        mobilePhone = mMobilePhone.getText().toString().trim();
        mobilePhoneCode = mMobilePhoneCode.getText().toString().trim();
        password = mPassword.getText().toString().trim();
        wechatData.put("mobilePhone", mobilePhone);
        wechatData.put("mobilePhoneCode", mobilePhoneCode);
        wechatData.put("password", password);

        params.put("data", wechatData);
        return params;
    }

    TextWatcherAdapter mobileCodeAdapter = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            mobilePhone = mMobilePhone.getText().toString().trim();
            // hasTip is false, so no toast appears while typing. The button colour reflects
            // validity.
            if (mobilePhoneValid(mobilePhone, false)) {
                mMobilePhoneCodeBtn.setEnabled(true);
                mMobilePhoneCodeBtn.setTextColor(MyApp.getInstance().getResources().getColor(R.color.btnOkBg));
            } else {
                mMobilePhoneCodeBtn.setEnabled(false);
                mMobilePhoneCodeBtn.setTextColor(MyApp.getInstance().getResources().getColor(R.color.btnOCancelBg));
            }
        }
    };

    /**
     * Attached to the phone, code and password fields, so the bind button is re-evaluated
     * whichever of the three inputs it checks changes last.
     */
    TextWatcherAdapter passwordAdapter = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            mobilePhone = mMobilePhone.getText().toString().trim();
            mobilePhoneCode = mMobilePhoneCode.getText().toString().trim();
            password = mPassword.getText().toString().trim();
            // All three checks must pass for the button to be enabled. For example, a valid phone
            // with a 3-character code leaves it disabled until a fourth character is typed.
            if (mobilePhoneValid(mobilePhone, false)
                    && mobilePhoneCodeValid(mobilePhoneCode, false)
                    && isPasswordValid(password, false)) {
                mBindBtn.setEnabled(true);
                mBindBtn.setBackground(MyApp.getInstance().getResources().getDrawable(R.drawable.wechat_login));
            } else {
                mBindBtn.setEnabled(false);
                mBindBtn.setBackground(MyApp.getInstance().getResources().getDrawable(R.drawable.wechat_login_unclickable));
            }
        }
    };

    /**
     * 手机号码有效性校验，例如为空、非指定（中国）规则
     */
    public boolean mobilePhoneValid(String mobilePhone, boolean hasTip) {
        if (TextUtils.isEmpty(mobilePhone)) {
            if (hasTip) {
                showLongToast("手机号不能为空！");
            }
            return false;
        } else if (!Pattern.matches("^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(17[013678])|(18[0,5-9]))\\d{8}$", mobilePhone)) {  //判断手机号是否符合一般格式。
            if (hasTip) {
                showLongToast("手机号码格式不正确！");
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 验证码格式是否正确
     */
    private boolean mobilePhoneCodeValid(String code, boolean hasTip) {
        if (TextUtils.isEmpty(code)) {
            if (hasTip) {
                showLongToast("手机验证码不能为空！");
            }
            return false;
        } else if (code.length() != 4) {
            if (hasTip) {
                showLongToast("手机验证码格式不正确！");
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * 密码是否符合要求
     */
    private boolean isPasswordValid(String password, boolean hasTip) {
        if (TextUtils.isEmpty(password)) {
            if (hasTip) {
                showShortToast("请输入密码！");
            }
            return false;
        } else if (password.length() < 6) {
            if (hasTip) {
                showShortToast("密码最少 6 位！");
            }
            return false;
        } else if (password.length() > 20) {
            if (hasTip) {
                showShortToast("密码最多 20 位！");
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 验证码显示时间的计算。
     */
    public void showVerifyCodeInfo() {
        // The countdown uses clickable rather than enabled, so the phone watcher's setEnabled
        // calls do not end it early.
        verifyCodeCountdown = 60;
        mMobilePhoneCodeBtn.setClickable(false);
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first tick comes after 1 s and shows "60s"; each tick then counts down by
                // one. After "1s" is shown the counter hits 0, and the next tick, 61 s after the
                // click, restores the label and clickability.
                if (verifyCodeCountdown == 0) {
                    mMobilePhoneCodeBtn.setClickable(true);
                    mMobilePhoneCodeBtn.setText("获取验证码");
                } else {
                    mMobilePhoneCodeBtn.setText(verifyCodeCountdown + "s");
                    verifyCodeCountdown--;
                    // The runnable re-posts itself, so only one delayed message is pending at a
                    // time.
                    taskHandler.postDelayed(this, DELAY_MILLIS);
                }
            }
        }, DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable on this handler, so the countdown cannot
        // update views after the Activity is destroyed.
        taskHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
