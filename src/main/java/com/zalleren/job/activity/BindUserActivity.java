/*
 * Links a WeChat profile to an existing username and password account. The launching intent
 * supplies a serialized WeiXinUser and a state string, and the state picks the company or personal
 * binding endpoint. A text watcher enables the bind button only when both fields pass validation.
 * Binding posts the WeChat profile together with the credentials, stores the returned login info
 * in the app singleton, posts a WeiXin event on EventBus and opens MainActivity. Cancel goes
 * straight to MainActivity, and mobile registration forwards the same two extras to
 * MobileRegistActivity.
 */
package com.zalleren.job.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.zalleren.job.R;
import com.zalleren.job.adapter.TextWatcherAdapter;
import com.zalleren.job.bean.LoginInfo;
import com.zalleren.job.bean.WeiXin;
import com.zalleren.job.bean.WeiXinUser;
import com.zalleren.job.constant.Constants;
import com.zalleren.job.service.GeneralServiceOb;
import com.zalleren.job.utils.MyApp;
import com.zalleren.job.utils.StatusBarUtil;
import com.zalleren.job.widget.RoundImageView;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BindUserActivity extends BaseActivity {
    private Toolbar mToolbar;
    private RoundImageView mRoundImageView;
    private TextView mWechatName;
    private EditText mUsernameLabel,  mPasswordLabel;
    private TextView mBindBtn, mCancelBtn, mMobileRegisterBtn;
    private String mUsername, mPassword;
    /**
     * weiXinUser and state are both read from the launching intent in initData. They are then
     * reused to build the request body, choose the endpoint and forward to the registration
     * screen.
     */
    private WeiXinUser weiXinUser;
    private String state;

    /**
     * initView must run first, because initData and initListener dereference the view fields it
     * assigns. initData also fills weiXinUser and state before any click handler can read them.
     */
    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_user);
        initView();
        initData();
        initListener();
    }

    private void initListener(){
        // The watcher is attached to the password field only, so the bind button's state is
        // re-evaluated when the password text changes.
        mPasswordLabel.addTextChangedListener(adapter);
        //绑定
        mBindBtn.setOnClickListener((v) -> {
            // The bind button starts disabled by default and is enabled only by the watcher, so
            // this handler runs only after both fields passed validation.
            authorizeWechatUser();
        });
        //取消绑定
        mCancelBtn.setOnClickListener((v) -> {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });
        //手机号注册
        mMobileRegisterBtn.setOnClickListener((v) -> {
            // Passes along the same WeChat profile and state this screen received, then finishes
            // so back navigation does not return here.
            Intent intent = new Intent(this, MobileRegistActivity.class);
            intent.putExtra("weixinUser", weiXinUser);
            intent.putExtra("state", state);
            startActivity(intent);
            finish();
        });
    }

    private void initData(){
        //设置沉浸式状态栏
        int color = getResources().getColor(R.color.viewBg1);
        StatusBarUtil.setColor(this, color, 100);
        // The toolbar gets the same color as the status bar so the two read as one band.
        mToolbar.setBackgroundColor(color);
        StatusBarUtil.setLightMode(this);

        //接收数据
        Intent intent = getIntent();
        // The later Glide and nickname calls dereference this object, so the launching intent must
        // carry a WeiXinUser under "weixinUser".
        weiXinUser = (WeiXinUser) intent.getSerializableExtra("weixinUser");
        state = intent.getStringExtra("state");

        // These are the same two state strings that authorizeWechatUser tests. Any other value
        // shows no toast here.
        if("jianjob_company".equals(state)){
            showShortToast("绑定公司账号！");
        }else if("jianjob_uesr".equals(state)){
            showShortToast("绑定个人账号！");
        }
        //加载微信头像
        Glide.with(this).load(weiXinUser.getHeadimgurl()).placeholder(R.drawable.person).into(mRoundImageView);

        //绑定昵称
        mWechatName.setText(weiXinUser.getNickname());
    }

    private void initView(){
        mToolbar = findViewById(R.id.toolbar);
        mRoundImageView = findViewById(R.id.roundImageView);
        mWechatName = findViewById(R.id.wechat_name);
        mUsernameLabel = findViewById(R.id.wechat_username);
        mPasswordLabel = findViewById(R.id.wechat_password);
        mBindBtn =findViewById(R.id.bind_btn);
        mCancelBtn =findViewById(R.id.cancel_btn);
        mMobileRegisterBtn = findViewById(R.id.mobile_register_btn);
    }

    /**
     * Validates quietly, with showTip set to false, while the user types, and toggles both the
     * enabled flag and the background drawable. For example, username "bob" with password "12345"
     * fails the six-character minimum, so the button stays disabled. Adding one more character
     * enables it.
     */
    TextWatcherAdapter adapter = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable editable){
            mUsername = mUsernameLabel.getText().toString().trim();
            mPassword = mPasswordLabel.getText().toString().trim();

            if(isUsernameValid(mUsername, false) && isPasswordValid(mPassword, false)){
                mBindBtn.setEnabled(true);
                mBindBtn.setBackground(MyApp.getInstance().getResources().getDrawable(R.drawable.wechat_login));
            }else{
                mBindBtn.setEnabled(false);
                mBindBtn.setBackground(MyApp.getInstance().getResources().getDrawable(R.drawable.wechat_login_unclickable));
            }
        }
    };

    private void authorizeWechatUser(){
        // "jianjob_company" selects the company binding path and "jianjob_uesr" selects the
        // personal one. Any other state matches neither.
        final String path = "jianjob_company".equals(state) ? "user/bindCompanyWechat" : "jianjob_uesr".equals(state)
                                ? "user/bindUserWechat" : "";

        Map<String, Object> params = getBindUserParams();
        // On success it stores the login data before posting the event and starting MainActivity,
        // so listeners and the next screen can read the new session. On failure it shows the
        // server's message and stays on this screen so the user can retry.
        GeneralServiceOb.create().postDataResult(path, params, LoginInfo.class).doOnNext((loginInfo) -> {
            if(loginInfo.isSuccess()){
                MyApp.getInstance().setLoginInfo(loginInfo.getData());
                Intent intent = new Intent(this, MainActivity.class);
                WeiXin weiXin = new WeiXin();
                // The event carries the login type and the new token. Any subscriber to WeiXin
                // events receives it and can refresh itself.
                weiXin.setLoginType(state);
                weiXin.setWechatBindUserToken(loginInfo.getData().getToken());
                //登录成功并绑定成功，通知其他界面刷新页面
                EventBus.getDefault().post(weiXin);
                startActivity(intent);
                finish();
            }else{
                showShortToast(loginInfo.message);
            }
        }).subscribe();
    }

    /**
     * Both maps start from buildParamsWithoutToken, and the WeChat fields go into the inner map
     * nested under "data". The credentials are re-read from the fields here rather than taken from
     * the watcher's last values. "subscribe" is always sent as 0.
     */
    private Map<String, Object> getBindUserParams(){
        Map<String, Object> params = GeneralServiceOb.create().buildParamsWithoutToken();
        Map<String, Object> data = GeneralServiceOb.create().buildParamsWithoutToken();
        mUsername = mUsernameLabel.getText().toString().trim();
        mPassword = mPasswordLabel.getText().toString().trim();
        data.put("weixinUnionid", weiXinUser.getUnionid());
        data.put("weixinOfficialId", Constants.WECHAT_APPID);
        data.put("weixinOpenid", weiXinUser.getOpenid());
        data.put("subscribe", 0);
        data.put("username", mUsername);
        data.put("password", mPassword);
        data.put("nickname", weiXinUser.getNickname());
        data.put("sex", weiXinUser.getSex());
        data.put("province", weiXinUser.getProvince());
        data.put("city", weiXinUser.getCity());
        data.put("country", weiXinUser.getCountry());
        data.put("headimgurl", weiXinUser.getHeadimgurl());
        data.put("privilege", weiXinUser.getPrivilege());
        params.put("data", data);
        return params;
    }

    /**
     * A username is accepted when it is non-empty after trimming and at most 50 characters long.
     * showTip controls whether a toast explains the rejection; the watcher passes false.
     */
    private boolean isUsernameValid(String username, boolean showTip){
        if(TextUtils.isEmpty(username)){
            if(showTip){
                showShortToast("请输入用户名！");
            }
            return false;
        }else if(username.length() > 50){
            if(showTip){
                showShortToast(getResources().getString(R.string.login_invalid_username));
            }
            return false;
        }
        return true;
    }

    /**
     * A password is accepted when its trimmed length is between 6 and 20 inclusive. For example,
     * "abc" fails the minimum and a 21-character string fails the maximum. Toasts appear only when
     * showTip is true.
     */
    private boolean isPasswordValid(String password, boolean showTip){
        if(TextUtils.isEmpty(password)){
            if(showTip){
                showShortToast("请输入密码！");
            }
            return false;
        }else if(password.length() < 6){
            if(showTip){
                showShortToast("密码最少 6 位！");
            }
            return false;
        }else if(password.length() > 20){
            if(showTip){
                showShortToast("密码最多 20 位！");
            }
            return false;
        }
        return true;
    }
}
