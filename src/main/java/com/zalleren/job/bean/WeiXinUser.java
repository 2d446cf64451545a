/*
 * Gson fills the fields from matching JSON keys; keys missing from the response leave objects null
 * and sex at 0, and errcode is an Integer so its absence reads as null rather than 0. Being
 * Serializable lets it travel through putExtra, as WechatScreensTest does with a user parsed from
 * JSON holding only openid, unionid and nickname.
 */
package com.zalleren.job.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 微信 sns/userinfo 接口返回的用户信息，作为 Intent 的 extra 在页面间传递。
 */
public class WeiXinUser implements Serializable {
    private Integer errcode;
    private String openid;
    private String unionid;
    private String nickname;
    private int sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;
    private List<String> privilege;

    public Integer getErrcode() {
        return errcode;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public List<String> getPrivilege() {
        return privilege;
    }
}
