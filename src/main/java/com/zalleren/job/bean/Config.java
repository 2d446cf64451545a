/*
 * Holds touch_web_url; it has no setter, so only reflection, as Gson uses, fills it.
 */
package com.zalleren.job.bean;

public class Config {
    private String touch_web_url;

    public String getTouch_web_url() {
        return touch_web_url;
    }
}
