/*
 * Login screen offering guest entry and WeChat login. WeChat login sends an authorization request,
 * and the response reaches this activity as a WeiXin event on EventBus. Its code is exchanged for
 * an access token at the WeChat OAuth endpoint, the token and openid then fetch the user profile,
 * and the openid is sent to the server's personLogin. A non-empty server token logs the user in
 * and opens MainActivity. Otherwise the profile is forwarded to BindUserActivity with the personal
 * "jianjob_uesr" state.
 */
package com.zalleren.job.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.zalleren.job.R;
import com.zalleren.job.bean.LoginInfo;
import com.zalleren.job.bean.WeiXin;
import com.zalleren.job.bean.WeiXinUser;
import com.zalleren.job.bean.WeixinToken;
import com.zalleren.job.constant.Constants;
import com.zalleren.job.service.GeneralServiceOb;
import com.zalleren.job.utils.MyApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends BaseActivity {
  private Button enterHome;
  private Button wechatLogin;
  private IWXAPI wxAPI;
  @Override protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    initView();
    initData();
    initListener();
  }

  private void initListener(){
    enterHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Guest entry opens the main screen without any login data being stored.
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
      }
    });
    wechatLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope, which the later sns/userinfo call depends on. The state
        // field is set to the current time in milliseconds.
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        wxAPI.sendReq(req);
      }
    });
  }

  private void initView() {
    enterHome = findViewById(R.id.enterHome);
    wechatLogin = findViewById(R.id.wechatLogin);
  }

  private void initData() {
    // The app id must be registered before sendReq can reach WeChat. Registering on EventBus is
    // what lets onEventMainThread receive the login callback.
    wxAPI = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APPID, true);
    wxAPI.registerApp(Constants.WECHAT_APPID);

    EventBus.getDefault().register(this);
  }


  /**
   * 微信登陆之后回调
   */
  @Subscribe public void onEventMainThread(WeiXin wxResp){
    // Only responses to an authorization request continue the chain; any other WeiXin event type
    // is ignored.
    if(wxResp.getType() == ConstantsAPI.COMMAND_SENDAUTH){//微信用户登陆回调
      getAccessToken(wxResp.getCode());
    }

  }

  /**
   * This is the first of three chained network calls. Each later step starts only from the
   * previous step's doOnNext.
   */
  private void getAccessToken(String code){
    //通过code 获取accessToken
    String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + Constants.WECHAT_APPID + "&secret="
            + Constants.WECHAT_SECRET + "&code=" + code + "&grant_type=authorization_code";
    GeneralServiceOb.create()
            .getResult(path, WeixinToken.class)
            .doOnNext((weixinToken) -> {
              // A missing or zero errcode is treated as success. Any other code stops the chain
              // silently, with no toast.
              if((weixinToken.getErrcode() == null) || (weixinToken.getErrcode() == 0)){
                getWeiXinUserInfo(weixinToken);
              }
            })
            .subscribe();
  }

  private void getWeiXinUserInfo(WeixinToken weixinToken){
    // The token and openid both come from the previous step's response.
    String path = "https://api.weixin.qq.com/sns/userinfo?access_token=" + weixinToken.getAccess_token() + "&openid=" + weixinToken.getOpenid();
    GeneralServiceOb.create()
            .getResult(path, WeiXinUser.class)
            .doOnNext((weiXinUser) -> {
              if((weiXinUser.getErrcode() == null) || (weiXinUser.getErrcode() == 0)){
                // The openid is taken from the token response, not from the profile, and the full
                // profile is kept for the bind screen.
                judgeWeChatLogin(weixinToken.getOpenid(), weiXinUser);
              }
            })
            .subscribe();
  }

  /**
   * 根据微信验证是否登录，直接登录
   */
  private void judgeWeChatLogin(String openid, WeiXinUser weiXinUser){
    // The server looks the user up by openid, with type fixed at 2.
    Map<String, Object> params = GeneralServiceOb.create().buildParamsWithoutToken();
    params.put("openid", openid);
    params.put("type", 2);
    GeneralServiceOb.create().getDataResult("user/personLogin",  params, LoginInfo.class).doOnNext((result) -> {
      if(result.isSuccess()){
        LoginInfo info = result.getData();
        // A success response without a usable token means the WeChat account has no linked user
        // yet, so it goes to binding rather than the main screen.
        if((info.getToken() != null) && (!TextUtils.isEmpty(info.getToken()))){
          //1、登录成功，保存loginInfo信息
          MyApp.getInstance().setLoginInfo(info);
          //2.跳转到主界面
          startActivity(new Intent(this, MainActivity.class));
          finish();
        }else{
          //1、token为空，登录失败，前往绑定界面，进行账号绑定
          Intent intent = new Intent(this, BindUserActivity.class);
          intent.putExtra("weixinUser", weiXinUser);
          intent.putExtra("state", "jianjob_uesr");
          startActivity(intent);
          finish();
        }

      }else{
        //2、根据openid登录失败，需要绑定用户
        showShortToast(result.message);
        // A failed lookup also leads to binding, after showing the server's message. Both bind
        // paths send the same two extras that BindUserActivity reads.
        Intent intent = new Intent(this, BindUserActivity.class);
        intent.putExtra("weixinUser", weiXinUser);
        intent.putExtra("state", "jianjob_uesr");
        startActivity(intent);
        finish();
      }
    }).subscribe();
  }
}
