/*
 * Shared constants: BASE_URL prefixes every path that getDataResult and postDataResult send, and
 * WXEntryActivity registers WECHAT_APPID with the WeChat API.
 */
package com.zalleren.job.constant;

public class Constants {
    /** 接口地址，user/... 等相对路径拼接在其后。 */
    public static final String BASE_URL = "https://api.example/";
    /** 微信开放平台应用的 AppID 与 AppSecret。 */
    public static final String WECHAT_APPID = "wx_app_id";
    public static final String WECHAT_SECRET = "wx_app_secret";
    /** 获取手机验证码时签名用的密钥。 */
    public static final String MOBILE_PHONE_ENCRYPT_CODE = "mobile_code_key";
}
