package com.zalleren.job.bean;

/**
 * 获取手机验证码接口返回的数据。
 */
public class MobilePhoneCode {
}
