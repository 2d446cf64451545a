/*
 * Mutable event carrying one of two payloads, chosen by type: code and state, or loginType and
 * wechatBindUserToken; the shown senders leave the other pair null. WXEntryActivity builds the
 * first kind, while MainActivityTest posts the second without setting type, leaving its int
 * default 0.
 */
package com.zalleren.job.bean;

/**
 * EventBus 事件：type 为 ConstantsAPI.COMMAND_SENDAUTH 时是微信登录的回调（code、state），
 * 否则是绑定或注册后得到的用户 token 及其登录类型。
 */
public class WeiXin {
    private int type;
    private String code;
    private String state;
    private String loginType;
    private String wechatBindUserToken;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getWechatBindUserToken() {
        return wechatBindUserToken;
    }

    public void setWechatBindUserToken(String wechatBindUserToken) {
        this.wechatBindUserToken = wechatBindUserToken;
    }
}
