/*
 * Hosts the app's main WebView and connects the web page to native login. On start it fetches a
 * remote JSON config, caches it in MyApp and loads its web URL; the page's link clicks are then
 * intercepted by MyWebClient. Password-login links call the backend directly, and WeChat-login
 * links start an SDK auth request whose result returns through EventBus to onEventMainThread. That
 * result then runs the code→access token→user info→backend bind check chain. Each successful login
 * ends in callHtmlClient, which hands the token to the page's jarsrcAction function.
 */
package com.zalleren.job.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.zalleren.job.R;
import com.zalleren.job.bean.Config;
import com.zalleren.job.bean.LoginInfo;
import com.zalleren.job.bean.WeiXin;
import com.zalleren.job.bean.WeiXinUser;
import com.zalleren.job.bean.WeixinToken;
import com.zalleren.job.constant.Constants;
import com.zalleren.job.service.GeneralServiceOb;
import com.zalleren.job.utils.MyApp;
import com.zalleren.job.utils.NetworkUtils;
import com.zalleren.job.utils.UserDefaultData;
import com.zalleren.job.widget.LoadingDialogUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import me.rawn_hwang.library.widgit.DefaultLoadingLayout;
import me.rawn_hwang.library.widgit.SmartLoadingLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity {
    private Dialog mLoadingDialog;

    private WebView mWebView;
    private DefaultLoadingLayout mLayout;
    /**
     * Set after the first onPageFinished, so "appInit" is sent to the page once per activity
     * instance rather than after every navigation.
     */
    private boolean firstPageLoaded = false;

    private IWXAPI wxAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without the agreement flag, none of the init methods run and mWebView stays null, which
        // is why onKeyDown checks it for null.
        if (UserDefaultData.getInstance().setContext(this).getUserAgreement()) {
            initView();
            initData();
            initListener();
        }else{
            startActivity(new Intent(this, HtmlActivity.class));
        }
    }

    private void initListener() {
        // The retry button does nothing while offline. Online, it reuses the cached config if one
        // was loaded and refetches it only when the first fetch never succeeded.
        mLayout.setErrorButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkUtils.isNetWorkAvailable(MainActivity.this)) {
                    mLayout.onDone();
                    Config config = MyApp.getInstance().getConfig();
                    if (config == null) {
                        loadConfig();
                    } else {
                        mWebView.loadUrl(config.getTouch_web_url());
                    }
                }
            }
        });
    }

    private void initData() {
        // The API must be registered with the app id before sendReq in MyWebClient can start a
        // WeChat auth request.
        wxAPI = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APPID, true);
        wxAPI.registerApp(Constants.WECHAT_APPID);

        // Registration lets the @Subscribe method receive WeiXin auth results.
        EventBus.getDefault().register(this);

        mWebView.setWebViewClient(new MyWebClient());
        // JavaScript must be on for the "javascript:" URLs built by callHtmlClient to run.
        mWebView.getSettings().setJavaScriptEnabled(true);

        if (!NetworkUtils.isNetWorkAvailable(this)) {
            showShortToast("请先设置网络！");
            mLayout.setErrorDescription("请先设置网络！");
            mLayout.onError();
        } else {
            loadConfig();
        }
    }

    private void loadConfig() {
        // Parses the JSON into Config and stores it in the MyApp singleton, so the error button
        // can reload without fetching again. It then loads the page from the config's
        // touch_web_url.
        GeneralServiceOb.create().getJsonNoClientToken("https://config.example/config.json", null)
                .doOnNext(json -> {
            Config config = new Gson().fromJson(json, Config.class);
            MyApp.getInstance().setConfig(config);
            mWebView.loadUrl(config.getTouch_web_url());
        }).subscribe();
    }

    private void initView() {
        mWebView = findViewById(R.id.wv_main);
        // Wraps the WebView so mLayout can swap it for an error view (onError) and back (onDone).
        mLayout = SmartLoadingLayout.createDefaultLayout(this, mWebView);
    }

    // call html client function
    private void callHtmlClient(String functionName, String token, String params) {
        // Loading a "javascript:" URL runs the page's global jarsrcAction with three single-quoted
        // string arguments. For example ("setAppPersonToken", "t1", "{}") becomes
        // jarsrcAction('setAppPersonToken', 't1', '{}').
        String js = "javascript:jarsrcAction('" + functionName + "', '" + token + "', '" + params + "');";
        mWebView.loadUrl(js);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and falls back to the default behaviour (closing
        // the activity) only when there is no page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 微信登录回调接收
     **/
    @Subscribe
    public void onEventMainThread(WeiXin weiXin) {
        // An auth response carries a one-time code and the state sent in the request. Other event
        // types already hold a bound user token and only need to be passed to the page.
        if (weiXin.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            getAccessToken(weiXin.getCode(), weiXin.getState());
        } else {
            if ("jianjob_uesr".equals(weiXin.getLoginType())) {
                callHtmlClient("setAppPersonToken", weiXin.getWechatBindUserToken(), "{}");
            } else if ("jianjob_company".equals(weiXin.getLoginType())) {
                callHtmlClient("setAppCompanyToken", weiXin.getWechatBindUserToken(), "{}");
            }
        }
    }

    private void getAccessToken(String code, String state) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token";
        // Exchanges the auth code for an access token and openid. A null or zero errcode counts as
        // success; on any other errcode the chain stops and the loading dialog opened by
        // MyWebClient is closed.
        String data = "appid=" + Constants.WECHAT_APPID + "&secret=" + Constants.WECHAT_SECRET + "&code=" + code + "&grant_type=authorization_code";
        String ob_url = url + "?" + data;
        GeneralServiceOb.create().getResult(ob_url, WeixinToken.class).doOnNext(weixinToken -> {
            if (weixinToken.getErrcode() == null || weixinToken.getErrcode() == 0) {
                getWeiXinUserInfo(weixinToken, state);
            } else {
                LoadingDialogUtils.closeDialog(mLoadingDialog);
            }
        }).subscribe();
    }

    private void getWeiXinUserInfo(final WeixinToken weixinToken, final String state) {
        // Uses the token and openid from the previous step to fetch the WeChat profile. The same
        // errcode rule decides whether to go on to the backend check.
        String ob_url = "https://api.weixin.qq.com/sns/userinfo" + "?access_token=" + weixinToken.getAccess_token() + "&openid=" + weixinToken.getOpenid();
        GeneralServiceOb.create().getResult(ob_url, WeiXinUser.class).doOnNext(weiXinUser -> {
            if (weiXinUser.getErrcode() == null || weiXinUser.getErrcode() == 0) {
                judgeWeChatLogin(weixinToken.getOpenid(), weiXinUser, state);
            } else {
                LoadingDialogUtils.closeDialog(mLoadingDialog);
            }
        }).subscribe();
    }

    private void judgeWeChatLogin(final String openid, final WeiXinUser weiXinUser, final String state) {
        String url = "";

        Map<String, Object> params = GeneralServiceOb.create().buildParamsWithoutToken();
        String unionid = weiXinUser.getUnionid();
        // Prefers the unionid as the backend lookup key. Without one, the user is identified by
        // this app's id plus the openid.
        if (!TextUtils.isEmpty(unionid)) {
            params.put("weixinUnionid", unionid);
        } else {
            params.put("weixinOfficialId", Constants.WECHAT_APPID);
            params.put("weixinOpenid", weiXinUser.getOpenid());
        }
        // The request state chooses the person or company endpoint. Any other state leaves url
        // empty.
        if ("jianjob_uesr".equals(state)) {
            url = "user/judgeUserBindWechat";
        } else if ("jianjob_company".equals(state)) {
            url = "user/judgeCompanyBindWechat";
        }

        GeneralServiceOb.create().getDataResult(url, params, LoginInfo.class).doOnNext(loginInfoDataResult -> {
            // Closed before the result is checked, so the dialog goes away on both success and
            // failure.
            LoadingDialogUtils.closeDialog(mLoadingDialog);
            if (loginInfoDataResult.isSuccess()) {
                LoginInfo info = loginInfoDataResult.getData();
                // An empty token means this WeChat account is not yet bound. The profile and state
                // go to MobileRegistActivity, and this activity finishes.
                if (info.getToken() == null || TextUtils.isEmpty(info.getToken())) {
                    Intent intent = new Intent(MainActivity.this, MobileRegistActivity.class);
                    intent.putExtra("weixinUser", weiXinUser);
                    intent.putExtra("state", state);
                    startActivity(intent);
                    finish();

                } else {
                    // Login info is cached in MyApp before the token is pushed to the page.
                    MyApp.getInstance().setLoginInfo(info);
                    String token = info.getToken();
                    if ("jianjob_uesr".equals(state)) {
                        callHtmlClient("setAppPersonToken", token, "{}");
                    } else if ("jianjob_company".equals(state)) {
                        callHtmlClient("setAppCompanyToken", token, "{}");
                    }
                }
            } else {
                showShortToast(loginInfoDataResult.message);
            }
        }).subscribe();
    }

    /**
     * Person and company password login differ only in backend path and in the page function that
     * receives the token.
     */
    private void userPwdLogin(String username, String pwd) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 0);
        params.put("username", username);
        params.put("password", pwd);
        GeneralServiceOb.create().getDataResult("user/personLogin", params, LoginInfo.class).doOnNext(loginInfoDataResult -> {
            if (loginInfoDataResult.isSuccess()) {
                MyApp.getInstance().setLoginInfo(loginInfoDataResult.getData());
                callHtmlClient("setAppPersonToken", loginInfoDataResult.getData().getToken(), "{}");
            } else {
                showShortToast(loginInfoDataResult.message);
            }
        }).subscribe();
    }

    private void companyPwdLogin(String username, String pwd) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 0);
        params.put("username", username);
        params.put("password", pwd);
        GeneralServiceOb.create().getDataResult("user/companyLogin", params, LoginInfo.class).doOnNext(loginInfoDataResult -> {
            if (loginInfoDataResult.isSuccess()) {
                MyApp.getInstance().setLoginInfo(loginInfoDataResult.getData());
                callHtmlClient("setAppCompanyToken", loginInfoDataResult.getData().getToken(), "{}");
            } else {
                showShortToast(loginInfoDataResult.message);
            }
        }).subscribe();
    }

    private class MyWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, not only the first.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (!firstPageLoaded) {
                callHtmlClient("appInit", "你好", "");
            }
            firstPageLoaded = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // Matching uses a decoded, lower-cased copy. Substrings are taken from `decoded`,
                // so credentials keep their case.
                String decoded = URLDecoder.decode(url, "utf-8");
                String decodeUrl = decoded.toLowerCase();

                //处理微信、支付宝、邮件、电话等需要用系统程序打开的链接
                try {
                    if (decodeUrl.startsWith("weixin://") || decodeUrl.startsWith("alipays://") || decodeUrl.startsWith("mailto:") || decodeUrl.startsWith("tel:") || decodeUrl.startsWith("dianping://")) {
                        // Opens the original, undecoded URL in an external app. If no app can
                        // handle it, the exception is caught and true is still returned, so the
                        // WebView never tries to load the scheme itself.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }

                if (decodeUrl.contains("/mobileapp/user/pwdlogin/")) {
                    // 25 is the length of "/mobileapp/user/pwdlogin/". For
                    // ".../mobileapp/user/pwdlogin/Ann/p1" this gives username "Ann" and password
                    // "p1". With fewer than two segments, array[1] throws, the outer catch takes
                    // over, and the WebView loads the URL normally.
                    int n = decodeUrl.indexOf("/mobileapp/user/pwdlogin/") + 25;
                    String[] array = decoded.substring(n).split("/");
                    String username = array[0];
                    String pwd = array[1];
                    userPwdLogin(username, pwd);
                    return true;
                }
                if (decodeUrl.contains("/mobileapp/company/pwdlogin/")) {
                    // 28 is the length of "/mobileapp/company/pwdlogin/", split the same way as
                    // the person case.
                    int n = decodeUrl.indexOf("/mobileapp/company/pwdlogin/") + 28;
                    String[] array = decoded.substring(n).split("/");
                    String username = array[0];
                    String pwd = array[1];
                    companyPwdLogin(username, pwd);
                    return true;
                }
                if (decodeUrl.contains("/public/oauth/wxlogin.aspx?action=per")) {
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // The state is returned with the auth result and later picks the person branch
                    // in judgeWeChatLogin. The dialog opened here is closed by the token, profile
                    // or bind-check callbacks.
                    req.state = "jianjob_uesr";
                    wxAPI.sendReq(req);
                    mLoadingDialog = LoadingDialogUtils.createLoadingDialog(MainActivity.this, "加载中");
                    return true;
                }
                if (decodeUrl.contains("/public/oauth/wxlogin.aspx?action=com")) {
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "jianjob_company";
                    wxAPI.sendReq(req);
                    mLoadingDialog = LoadingDialogUtils.createLoadingDialog(MainActivity.this, "加载中");
                    return true;
                }
                //如果网络不可用，显示错误界面
                if (!NetworkUtils.isNetWorkAvailable(MainActivity.this)) {
                    mLayout.setErrorDescription("请先设置网络！");
                    mLayout.onError();
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
