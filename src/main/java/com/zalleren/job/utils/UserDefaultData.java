/*
 * One shared instance wraps the private user_default_data preferences file. setContext must run
 * before either accessor, since preferences is null until then, and it returns this for chaining.
 * An unset agreement reads false, and apply() writes to disk asynchronously.
 */
package com.zalleren.job.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在 SharedPreferences 中的用户设置。
 */
public class UserDefaultData {
    private static final UserDefaultData instance = new UserDefaultData();
    private static final String USER_AGREEMENT = "user_agreement";
    private SharedPreferences preferences;

    public static UserDefaultData getInstance() {
        return instance;
    }

    public UserDefaultData setContext(Context context) {
        preferences = context.getSharedPreferences("user_default_data", Context.MODE_PRIVATE);
        return this;
    }

    public boolean getUserAgreement() {
        return preferences.getBoolean(USER_AGREEMENT, false);
    }

    public void setUserAgreement(boolean agreed) {
        preferences.edit().putBoolean(USER_AGREEMENT, agreed).apply();
    }
}
