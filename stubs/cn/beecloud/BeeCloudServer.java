package cn.beecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for BeeCloud's server, a billing service that can't be had: a plain HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) with the one REST call the app makes, POST
 * /2/rest/app/bill with a JSON bill. It knows one app by its id and secret and checks each
 * request's app_sign (MD5 of app id + timestamp + secret); it creates the bill and answers WeChat's
 * pay parameters for it. It never marks a bill paid: paying is up to WeChat or Alipay. The app has
 * no Alipay parameters, so an Alipay bill is answered PAY_FACTOR_NOT_SET, as BeeCloud does.
 * Answers carry result_code (0 for success), result_msg and err_detail.
 */
public class BeeCloudServer {
    /** The merchant number of the app's WeChat pay account here. */
    public static final String PARTNER_ID = "1000000001";

    private final HttpServer server;
    private final String appId;
    private final String secret;
    /** The bills created, in order: the request's bill with its prepay_id, and paid always false. */
    public final List<JSONObject> bills = new CopyOnWriteArrayList<>();

    /** Starts on a free loopback port, knowing the app appId with its secret. */
    public BeeCloudServer(String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/rest/app/bill", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                String answer;
                try {
                    answer = bill(new JSONObject(body.toString("UTF-8"))).toString();
                } catch (JSONException e) {
                    answer = "{\"result_code\":2,\"result_msg\":\"PARAM_INVALID\",\"err_detail\":" + JSONObject.quote(e.getMessage()) + "}";
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** Where the server is, e.g. http://127.0.0.1:PORT, for Payment's setting beecloud.server. */
    public String address() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject bill(JSONObject bill) throws JSONException {
        if (appId == null || !appId.equals(bill.optString("app_id"))) {
            return error(1, "APP_INVALID", "no app with app_id " + bill.optString("app_id"));
        }
        if (!md5(appId + bill.optLong("timestamp") + secret).equals(bill.optString("app_sign"))) {
            return error(3, "SIGN_INVALID", "app_sign does not match the app's secret");
        }
        String channel = bill.optString("channel");
        if (bill.optString("title").isEmpty() || bill.optInt("total_fee") <= 0 || bill.optString("bill_no").isEmpty()) {
            return error(2, "PARAM_INVALID", "title, total_fee (> 0) and bill_no are required");
        }
        if ("ALI_APP".equals(channel)) {
            return error(7, "PAY_FACTOR_NOT_SET", "支付宝参数未设置: the app has no Alipay parameters");
        }
        if (!"WX_APP".equals(channel)) {
            return error(2, "PARAM_INVALID", "unknown channel " + channel);
        }
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        bill.put("prepay_id", prepayId);
        bill.put("paid", false);
        bills.add(bill);
        JSONObject answer = error(0, "OK", "");
        answer.put("partner_id", PARTNER_ID);
        answer.put("prepay_id", prepayId);
        answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        answer.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        answer.put("package", "Sign=WXPay");
        answer.put("pay_sign", md5("noncestr=" + answer.getString("nonce_str") + "&package=Sign=WXPay&partnerid=" + PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + answer.getString("timestamp") + "&key=" + secret).toUpperCase());
        return answer;
    }

    private static JSONObject error(int code, String message, String detail) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("result_code", code);
        answer.put("result_msg", message);
        answer.put("err_detail", detail);
        return answer;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
