/*
 * Issues GET requests under a fixed base URL and returns either the raw body bytes or the body
 * mapped by Gson onto a given class. Each call opens its own connection through ConnectionUtil,
 * turns off redirects and caching, and disconnects in a finally block, so calls share no
 * connection state. Read and mapping errors reach the caller as IOException.
 */
package com.zalletro.sensitivusgauge.data;

import android.util.Log;

import com.google.gson.GsonBuilder;

import com.zalletro.sensitivusgauge.ByteAccumulator;
import com.zalletro.sensitivusgauge.util.ConnectionUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Medium level CouchDB adapter
 *
 * Takes care of connection, headers, etc.
 */
public class CouchDbClient {
    /**
     * Joined to each apiPath by plain concatenation. A base ending in /releases and the path
     * /_all_docs give .../releases/_all_docs, so exactly one of the two should carry the slash.
     */
    private final String baseUrl;

    public CouchDbClient(String aBaseUrl) {
        baseUrl = aBaseUrl;
    }

    public byte[] fetchBytes(String apiPath) throws IOException {

        URL url = new URL(baseUrl + apiPath);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) ConnectionUtil.openConnection(url);
            // A redirect response is not followed to its target. Its own response is what gets
            // read.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            ByteAccumulator accumulator = new ByteAccumulator();

            // For HTTP error statuses getInputStream throws an IOException, so error bodies are
            // never returned as bytes.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            // Reads in 128-byte chunks until read returns -1. The count r is passed along because
            // a read may fill fewer than 128 bytes, and a count of 0 is skipped.
            byte[] tmp = new byte[128];
            while (true) {
                int r = bis.read(tmp);
                if (r < 0)
                    break;
                else if (r > 0)
                    accumulator.append(tmp, r);
            }

            return accumulator.toByteArray();

        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Sends the same request as fetchBytes plus JSON headers. The body is decoded as UTF-8 and
     * mapped onto outClass, with fields matched by name or by SerializedName as in Release.
     */
    public <T> T fetchJson(String apiPath, Class<T> outClass) throws IOException {

        URL url = new URL(baseUrl + apiPath);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) ConnectionUtil.openConnection(url);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Connection", "Keep-Alive");

            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                GsonBuilder jsonBuilder = new GsonBuilder();
                // Pattern for java.util.Date fields in outClass: date, a literal T, time, then a
                // numeric zone such as +0100.
                jsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                return jsonBuilder.create().fromJson(reader, outClass);
            }
            catch (Exception ex) {
                // Any failure while opening the stream, reading or mapping, including Gson's
                // unchecked exceptions, is logged and rethrown as IOException. The message carries
                // the URL and the cause is kept.
                String emsg = String.format("GET %s failed: %s", url.toString(), ex.getMessage());
                Log.e("CouchDB", emsg);
                throw new IOException(emsg, ex);
            }
        }
        finally {
            // A disconnect error is only logged, so it cannot replace the returned value or an
            // exception already on its way out.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                    Log.e("CouchDB", "HttpURLConnection.disconnect failed: " + ex.getMessage());
                }
            }
        }
    }

}
