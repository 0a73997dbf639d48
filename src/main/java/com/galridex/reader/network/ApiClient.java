package com.galridex.reader.network;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.BuildConfig;
import com.galridex.reader.utility.Spc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Static HTTP client for the reader API. Paths are relative to the API root; GET parameters travel
 * as the query string, POST parameters as form fields. While a session exists the auth token, user
 * id and org id go along as request headers. Every HTTP status comes back with its body; only a
 * failed connection throws IOException.
 */
public class ApiClient {

    private static final int TIMEOUT_MS = 30000;

    /**
     * The API root: the "readerapi.root" system property when set, else the IP root when the
     * organisation asks for it, else the URL root.
     */
    public static String getRootUrl() {
        String root = System.getProperty("readerapi.root");
        if (root == null || root.isEmpty()) {
            root = ApplicationLevel.getInstance().isIpBasedUrl() ? BuildConfig.IP_ROOT : BuildConfig.URL_ROOT;
        }
        return root.endsWith("/") ? root : root + "/";
    }

    public static ServiceResponse doGetRequest(String path, Map<String, ?> params) throws IOException {
        return doGetRequest(path, params, true);
    }

    /**
     * @param sendAuth false only for requests that must go out without the user's token (the
     *                 logged-out feed, sample previews).
     */
    public static ServiceResponse doGetRequest(String path, Map<String, ?> params, boolean sendAuth) throws IOException {
        String query = encode(params);
        HttpURLConnection conn = open(buildUrl(path) + (query.isEmpty() ? "" : "?" + query), "GET", sendAuth);
        return read(conn);
    }

    public static ServiceResponse doPostRequest(String path, Map<String, ?> params) throws IOException {
        HttpURLConnection conn = open(buildUrl(path), "POST", true);
        byte[] body = encode(params).getBytes(Spc.UTF8);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return read(conn);
    }

    /**
     * Raw bytes of a GET, with the given extra request headers. Returns null unless the status is 200.
     */
    public static byte[] doGetByteRequest(String path, HashMap<String, String> headers) throws IOException {
        HttpURLConnection conn = open(buildUrl(path), "GET", true);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readBytes(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Opens an absolute URL as it is (it already carries its own auth parameters).
     */
    public static InputStream doGetInputStream(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn.getInputStream();
    }

    private static String buildUrl(String path) {
        return getRootUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static HttpURLConnection open(String url, String method, boolean sendAuth) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        ApplicationLevel app = ApplicationLevel.getInstance();
        String token = app.getSessionId();
        if (sendAuth && token != null && !token.isEmpty()) {
            conn.setRequestProperty(Spc.authToken, token);
            conn.setRequestProperty(Spc.userId, String.valueOf(app.getUserId_2()));
            conn.setRequestProperty(Spc.orgId, String.valueOf(app.getOrgId()));
        }
        return conn;
    }

    private static String encode(Map<String, ?> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(entry.getKey(), Spc.UTF8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), Spc.UTF8));
        }
        return sb.toString();
    }

    private static ServiceResponse read(HttpURLConnection conn) throws IOException {
        try {
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : new String(readBytes(in), Spc.UTF8);
            return new ServiceResponse(body, status);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
