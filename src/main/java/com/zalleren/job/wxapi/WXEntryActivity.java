/*
 * onCreate hands the launching Intent to the WeChat API, which calls back onReq or onResp on this
 * handler, then finishes the activity at once. Only a SendAuth response with ERR_OK is forwarded;
 * cancelled or denied authorisations and other response kinds are dropped without an event, so
 * subscribers receive nothing for them. Requests coming from WeChat are ignored.
 */
package com.zalleren.job.wxapi;

import android.os.Bundle;

import com.zalleren.job.activity.BaseActivity;
import com.zalleren.job.bean.WeiXin;
import com.zalleren.job.constant.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页面：微信登录授权后由微信启动，把 code 和 state 作为 type 为 ConstantsAPI.COMMAND_SENDAUTH 的 WeiXin 事件发出。
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, Constants.WECHAT_APPID, true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeiXin weiXin = new WeiXin();
            weiXin.setType(ConstantsAPI.COMMAND_SENDAUTH);
            weiXin.setCode(((SendAuth.Resp) resp).code);
            weiXin.setState(((SendAuth.Resp) resp).state);
            EventBus.getDefault().post(weiXin);
        }
    }
}
