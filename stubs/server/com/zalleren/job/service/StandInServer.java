/*
 * Stand-in for the servers that the app calls and that can't be had here: its backend (person and company
 * accounts, passwords, tokens, WeChat bindings, SMS codes), its config server and WeChat's sign-in API.
 * One HTTP server on 127.0.0.1 that starts with what stubs/server/accounts.txt holds; start() points
 * GeneralServiceOb's client at it, rewriting every host that the app names to this one.
 */
package com.zalleren.job.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zalleren.job.constant.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import okhttp3.OkHttpClient;

public class StandInServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, String> passwords = new HashMap<>(); // "kind:name" -> password
    private final Map<String, String> bindings = new HashMap<>(); // "kind:openid or unionid" -> account name
    private final Map<String, String> tokens = new HashMap<>(); // token -> "kind:name"
    private final Map<String, String> smsCodes = new HashMap<>(); // "kind:phone" -> SMS code
    private final Map<String, Map<String, Object>> wechatUsers = new HashMap<>(); // openid -> WeChat profile
    private final Map<String, String> wechatCodes = new HashMap<>(); // one-time sign-in code -> openid
    private final Map<String, String> accessTokens = new HashMap<>(); // WeChat access token -> openid
    private final Random random = new Random();

    public StandInServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/accounts.txt"))) {
            String[] f = line.split(" ");
            if (f[0].equals("person") || f[0].equals("company")) {
                passwords.put(f[0] + ":" + f[1], f[2]);
            } else if (f[0].equals("wechat")) {
                wechatUsers.put(f[1], Map.of("openid", f[1], "unionid", f[2], "nickname", f[3], "privilege", List.of()));
            } else if (f[0].equals("bind")) {
                bindings.put(f[1] + ":" + f[3], f[2]);
                bindings.put(f[1] + ":" + wechatUsers.get(f[3]).get("unionid"), f[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving and sends the app's requests here. Returns this server's address. */
    public String start() {
        server.start();
        int port = server.getAddress().getPort();
        GeneralServiceOb.client = GeneralServiceOb.client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request()
                .newBuilder().url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())).build();
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last sent to that phone for a person or company registration, as the SMS gateway would deliver it. */
    public String smsCode(String kind, String phone) {
        return smsCodes.get(kind + ":" + phone);
    }

    /**
     * Plays the WeChat app answering a SendAuth request: signs that WeChat user in with a one-time code and
     * returns the intent that starts the app's WeChat entry screen with a SendAuth.Resp carrying it and state.
     */
    public Intent wechatAnswer(Context context, String openid, String state) {
        String code = UUID.randomUUID().toString();
        wechatCodes.put(code, openid);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + Constants.WECHAT_APPID;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        return new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity").putExtras(extras);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        if (exchange.getRequestMethod().equals("POST")) {
            Map<?, ?> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            ((Map<?, ?>) body.get("data")).forEach((k, v) -> p.put((String) k, v == null ? null : String.valueOf(v)));
        }
        String path = exchange.getRequestURI().getPath();
        Object answer = answer(path, p, "http://" + exchange.getRequestHeaders().getFirst("Host"));
        byte[] bytes = (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> p, String address) {
        switch (path) {
            case "/":
                return "<html><body><h3>Job</h3></body></html>";
            case "/config.json":
                return Map.of("touch_web_url", address + "/");
            case "/user/personLogin":
                return login("person", p);
            case "/user/companyLogin":
                return login("company", p);
            case "/user/judgeUserBindWechat":
                return judge("person", p);
            case "/user/judgeCompanyBindWechat":
                return judge("company", p);
            case "/user/bindUserWechat":
                return bind("person", p);
            case "/user/bindCompanyWechat":
                return bind("company", p);
            case "/user/wechatPersonRegist/getMobileCode":
                return mobileCode("person", p);
            case "/user/wechatCompanyRegist/getMobileCode":
                return mobileCode("company", p);
            case "/user/wehcatRegist/personMobile":
                return register("person", p);
            case "/user/wehcatRegist/companyMobile":
                return register("company", p);
            case "/sns/oauth2/access_token":
                return accessToken(p);
            case "/sns/userinfo":
                String openid = accessTokens.get(p.get("access_token"));
                return openid != null && openid.equals(p.get("openid")) ? wechatUsers.get(openid) : Map.of("errcode", 40001, "errmsg", "invalid credential");
            default:
                return null;
        }
    }

    private Map<String, Object> accessToken(Map<String, String> p) {
        // This check gives errcode 40125 for a wrong appid as well as for a wrong secret. WeChat
        // answers a wrong appid with 40013 (invalid appid) and keeps 40125 for a wrong secret.
        if (!Constants.WECHAT_APPID.equals(p.get("appid")) || !Constants.WECHAT_SECRET.equals(p.get("secret"))) {
            return Map.of("errcode", 40125, "errmsg", "invalid appsecret");
        }
        // Each code can be used only once, as with WeChat. Here, though, a code never lapses,
        // while WeChat's sign-in codes expire a few minutes after they are issued.
        String openid = wechatCodes.remove(p.get("code"));
        if (openid == null) {
            return Map.of("errcode", 40029, "errmsg", "invalid code");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, openid);
        // WeChat's reply also carries refresh_token and scope, and unionid where one applies. This
        // reply gives only these three fields. The access token also stays valid for as long as
        // this server runs, even though the reply states 7200 seconds.
        return Map.of("access_token", accessToken, "expires_in", 7200, "openid", openid);
    }

    private Map<String, Object> login(String kind, Map<String, String> p) {
        if ("2".equals(p.get("type"))) {
            String name = bindings.get(kind + ":" + p.get("openid"));
            return name == null ? refuse("该微信未绑定账号！") : ok(token(kind, name));
        }
        return passwordMatches(kind, p) ? ok(token(kind, p.get("username"))) : refuse("用户名或密码错误！");
    }

    private boolean passwordMatches(String kind, Map<String, String> p) {
        return p.get("password").equals(passwords.get(kind + ":" + p.get("username")));
    }

    private Map<String, Object> judge(String kind, Map<String, String> p) {
        String wechatId = p.containsKey("weixinUnionid") ? p.get("weixinUnionid")
                : Constants.WECHAT_APPID.equals(p.get("weixinOfficialId")) ? p.get("weixinOpenid") : null;
        String name = bindings.get(kind + ":" + wechatId);
        return ok(name == null ? Map.of() : token(kind, name));
    }

    private Map<String, Object> bind(String kind, Map<String, String> p) {
        return passwordMatches(kind, p) ? ok(bindWechat(kind, p.get("username"), p)) : refuse("用户名或密码错误！");
    }

    private Map<String, Object> mobileCode(String kind, Map<String, String> p) {
        String phone = p.get("mobilePhone");
        if (!md5(Constants.MOBILE_PHONE_ENCRYPT_CODE + phone + p.get("timestamp")).equals(p.get("code"))) {
            return refuse("签名错误！");
        }
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(kind + ":" + phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return ok(Map.of());
    }

    private Map<String, Object> register(String kind, Map<String, String> p) {
        String phone = p.get("mobilePhone");
        if (!p.get("mobilePhoneCode").equals(smsCodes.get(kind + ":" + phone))) {
            return refuse("验证码错误！");
        }
        smsCodes.remove(kind + ":" + phone);
        passwords.put(kind + ":" + phone, p.get("password"));
        return ok(bindWechat(kind, phone, p));
    }

    private Map<String, String> bindWechat(String kind, String name, Map<String, String> p) {
        for (String wechatId : new String[] {p.get("weixinUnionid"), p.get("weixinOpenid")}) {
            if (wechatId != null) {
                bindings.put(kind + ":" + wechatId, name);
            }
        }
        return token(kind, name);
    }

    private Map<String, String> token(String kind, String name) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, kind + ":" + name);
        return Map.of("token", token);
    }

    private static Map<String, Object> ok(Object data) {
        return Map.of("success", true, "data", data);
    }

    private static Map<String, Object> refuse(String message) {
        return Map.of("success", false, "message", message);
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
