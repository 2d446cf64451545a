/*
 * Holds the token that login responses return; MyApp keeps the current instance.
 */
package com.zalleren.job.bean;

public class LoginInfo {
    private String token;

    public String getToken() {
        return token;
    }
}
