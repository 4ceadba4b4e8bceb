/*
 * Stand-in for the maker's payment server (it can't be had here): a small HTTP server on
 * 127.0.0.1 that creates trades (/IAP/MobileCreate), verifies each trade's receipt once
 * (/IAP/MobileReceipt) and records debug log lines (/IAP/DebugLog). It also stands for the shop
 * server: POST /api/Google/Purchase records an owned purchase by its purchaseToken and answers
 * {"code":1}, or another code when orderId, productId or purchaseToken is missing. Point
 * NPGBServerUtilitiesV3's URLs and NPGBAIDLHelper.NINES_PURCHASE_URL at url(...) to use it.
 */
package com.aldatia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentServer {
    /** Each trade id created, with whether its receipt was verified. */
    private final Map<String, Boolean> trades = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /** The shop server's purchases, each posted form by its purchase token. */
    private final Map<String, Map<String, String>> shopPurchases = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    private final List<Map<String, String>> debugLog = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/IAP/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery())));
            }
        });
        server.createContext("/api/Google/Purchase", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, shopAnswer(query(new String(exchange.getRequestBody().readAllBytes(), "utf-8"))));
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The form the shop server received for this purchase token, or null. */
    public Map<String, String> shopPurchase(String purchaseToken) {
        return shopPurchases.get(purchaseToken);
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String path, Map<String, String> params) {
        if (path.equals("/IAP/MobileCreate")) {
            if (!params.containsKey("GameUID") || !params.containsKey("ItemID")) {
                return "{\"Status\":-1}";
            }
            String tradeId = "T" + System.nanoTime();
            trades.put(tradeId, false);
            return "{\"Status\":1,\"TradeID\":\"" + tradeId + "\"}";
        }
        if (path.equals("/IAP/MobileReceipt")) {
            synchronized (trades) {
                Boolean verified = trades.get(params.get("tradeid"));
                if (verified == null) {
                    return "{\"Status\":-1}";
                }
                trades.put(params.get("tradeid"), true);
                return verified ? "{\"Status\":-410}" : "{\"Status\":1}";
            }
        }
        if (path.equals("/IAP/DebugLog")) {
            debugLog.add(params);
            return "{\"Status\":1}";
        }
        return "{\"Status\":-404}";
    }

    private String shopAnswer(Map<String, String> form) {
        for (String key : new String[]{"orderId", "productId", "purchaseToken"}) {
            if (form.get(key) == null || form.get(key).isEmpty()) {
                return "{\"code\":-1}";
            }
        }
        shopPurchases.put(form.get("purchaseToken"), form);
        return "{\"code\":1}";
    }

    private static void send(HttpExchange exchange, String answer) throws IOException {
        byte[] body = answer.getBytes("utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
            }
        }
        return params;
    }
}
