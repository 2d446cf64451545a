/*
 * The Application subclass records itself in a static field during onCreate, so getInstance()
 * returns null before then. It holds the app-wide Config and LoginInfo set by callers; both stay
 * null until a setter runs.
 */
package com.zalleren.job.utils;

import android.app.Application;

import com.zalleren.job.bean.Config;
import com.zalleren.job.bean.LoginInfo;

public class MyApp extends Application {
    private static MyApp instance;
    private Config config;
    private LoginInfo loginInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApp getInstance() {
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }
}
