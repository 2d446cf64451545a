/*
 * Stand-in for the servers that the app calls and that can't be had here: its backend (person and company
 * accounts, passwords, tokens, WeChat bindings, SMS codes), its config server and WeChat's sign-in API.
 * One HTTP server on 127.0.0.1 that starts with what stubs/server/accounts.txt holds; start() points
 * GeneralServiceOb's client at it, rewriting every host that the app names to this one.
 */
package com.zalleren.job.service;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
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
    private final Random random = new Random();

    public StandInServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/accounts.txt"))) {
            String[] f = line.split(" ");
            if (f[0].equals("person") || f[0].equals("company")) {
                passwords.put(f[0] + ":" + f[1], f[2]);
            } else if (f[0].equals("bind")) {
                bindings.put(f[1] + ":" + f[3], f[2]);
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
            default:
                return null;
        }
    }

    private Map<String, Object> login(String kind, Map<String, String> p) {
        if ("2".equals(p.get("type"))) {
            String name = bindings.get(kind + ":" + p.get("openid"));
            return name == null ? refuse("该微信未绑定账号！") : ok(token(kind, name));
        }
        return p.get("password").equals(passwords.get(kind + ":" + p.get("username")))
                ? ok(token(kind, p.get("username"))) : refuse("用户名或密码错误！");
    }

    private Map<String, Object> judge(String kind, Map<String, String> p) {
        String wechatId = p.containsKey("weixinUnionid") ? p.get("weixinUnionid")
                : Constants.WECHAT_APPID.equals(p.get("weixinOfficialId")) ? p.get("weixinOpenid") : null;
        String name = bindings.get(kind + ":" + wechatId);
        return ok(name == null ? Map.of() : token(kind, name));
    }

    private Map<String, Object> bind(String kind, Map<String, String> p) {
        if (!p.get("password").equals(passwords.get(kind + ":" + p.get("username")))) {
            return refuse("用户名或密码错误！");
        }
        return ok(bindWechat(kind, p.get("username"), p));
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
