/*
 * Part of the stand-in server (see StubServer): one HTTP request and its answer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public final class Call {

    private final HttpExchange exchange;
    private byte[] body;
    private Map<String, String> params;
    private Map<String, byte[]> files;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String host() {
        String host = header("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A cookie that the request carries, or null. */
    public String cookie(String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    public byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    /** The query's parameters and the body's form or multipart text fields, in one map. */
    public Map<String, String> params() throws IOException {
        if (params == null) {
            params = new LinkedHashMap<String, String>();
            files = new HashMap<String, byte[]>();
            decodeForm(exchange.getRequestURI().getRawQuery(), params);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body(), StandardCharsets.UTF_8), params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body(), type, params, files);
            }
        }
        return params;
    }

    public String param(String name) throws IOException {
        return params().get(name);
    }

    /** The multipart file parts by field name. */
    public Map<String, byte[]> files() throws IOException {
        params();
        return files;
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void send(int status, String contentType, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=UTF-8", JSON.encode(value).getBytes(StandardCharsets.UTF_8));
    }

    public void json(Object value) throws IOException {
        json(200, value);
    }

    public void html(int status, String page) throws IOException {
        send(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public void redirect(String location) throws IOException {
        setHeader("Location", location);
        send(302, "text/plain", new byte[0]);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
