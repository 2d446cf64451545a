/*
 * Each public call builds an OkHttp Request and hands it to request(), which runs it inside
 * Observable.fromCallable on the io scheduler, parses the body with a caller-given function and
 * delivers on the main thread. GET helpers turn params into query parameters; postDataResult sends
 * them as Gson JSON. The public methods differ only in URL prefix, parse function and the fallback
 * stream used on error.
 */
package com.zalleren.job.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalleren.job.bean.DataResult;
import com.zalleren.job.constant.Constants;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：在 io 线程用 OkHttp 请求、Gson 解析，结果在主线程发出。
 * 请求失败不抛给调用者：DataResult 接口发出 isSuccess() 为 false 的结果，其他接口不发出结果。
 */
public class GeneralServiceOb {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so every instance from create() shares one client and its connection pool.
     */
    static OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public static GeneralServiceOb create() {
        return new GeneralServiceOb();
    }

    public Map<String, Object> buildParamsWithoutToken() {
        return new HashMap<>();
    }

    /** GET 一个地址，结果为响应的原文。 */
    public Observable<String> getJsonNoClientToken(String url, Map<String, Object> params) {
        return request(get(url, params), body -> body, Observable.empty());
    }

    /** GET 一个完整地址，结果解析为 clazz。 */
    public <T> Observable<T> getResult(String url, Class<T> clazz) {
        return request(get(url, null), body -> gson.fromJson(body, clazz), Observable.empty());
    }

    /** GET 接口 path，params 作为查询参数。 */
    public <T> Observable<DataResult<T>> getDataResult(String path, Map<String, Object> params, Class<T> clazz) {
        return dataResult(get(Constants.BASE_URL + path, params), clazz);
    }

    /** POST 接口 path，params 作为 JSON 请求体。 */
    public <T> Observable<DataResult<T>> postDataResult(String path, Map<String, Object> params, Class<T> clazz) {
        return dataResult(new Request.Builder().url(Constants.BASE_URL + path)
                .post(RequestBody.create(JSON, gson.toJson(params))).build(), clazz);
    }

    /**
     * HttpUrl.get throws on a malformed URL here, before any Observable exists, so that error
     * reaches the caller instead of the fallback. Values pass through String.valueOf, so a null
     * value is sent as the text null.
     */
    private Request get(String url, Map<String, Object> params) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return new Request.Builder().url(builder.build()).build();
    }

    /**
     * TypeToken.getParameterized builds DataResult<clazz> at run time; with the erased type alone
     * Gson would leave data as a map. The fallback result keeps success false.
     */
    private <T> Observable<DataResult<T>> dataResult(Request request, Class<T> clazz) {
        DataResult<T> failure = new DataResult<>();
        failure.message = "网络请求失败！";
        return request(request, body -> gson.fromJson(body, TypeToken.getParameterized(DataResult.class, clazz).getType()),
                Observable.just(failure));
    }

    /**
     * fromCallable delays the blocking execute() until subscription and try-with-resources closes
     * the response; the HTTP status is not checked, so any body is parsed.
     */
    private <T> Observable<T> request(Request request, Function<String, T> parse, Observable<T> onFailure) {
        return Observable.fromCallable(() -> {
            try (Response response = client.newCall(request).execute()) {
                return parse.apply(response.body().string());
            }
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(onFailure).observeOn(AndroidSchedulers.mainThread());
    }
}
