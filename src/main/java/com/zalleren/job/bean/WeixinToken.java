/*
 * Gson-filled token response; errcode is an Integer, so a missing key stays null, distinct from an
 * explicit 0.
 */
package com.zalleren.job.bean;

/**
 * 微信 sns/oauth2/access_token 接口返回的数据。
 */
public class WeixinToken {
    private Integer errcode;
    private String access_token;
    private String openid;

    public Integer getErrcode() {
        return errcode;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
