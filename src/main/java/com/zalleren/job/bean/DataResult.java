package com.zalleren.job.bean;

/**
 * 接口返回结果：success 为 false 时 message 说明原因。
 */
public class DataResult<T> {
    private boolean success;
    /**
     * Public so GeneralServiceOb can set the failure text without a setter.
     */
    public String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
