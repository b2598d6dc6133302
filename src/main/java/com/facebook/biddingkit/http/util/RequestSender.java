/*
 * Sends a blocking HTTP request with the given timeout and gives the response whatever its status,
 * reading the error stream for 4xx and 5xx answers. A request that fails by itself (bad URL,
 * refused, timed out) gives null.
 */
package com.facebook.biddingkit.http.util;

import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.logging.BkLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RequestSender {

  private static final String TAG = "RequestSender";

  public static HttpResponse post(String url, int timeoutMs, String body) {
    return send("POST", url, timeoutMs, body);
  }

  public static HttpResponse get(String url, int timeoutMs) {
    return send("GET", url, timeoutMs, null);
  }

  /**
   * Both timeouts get timeoutMs: one for connecting and one for each read, so a whole request can
   * take longer than timeoutMs. Any exception, including the cast failing for a non-HTTP URL, is
   * logged and gives null. An HTTP error status is not an exception here and still gives a
   * response.
   */
  private static HttpResponse send(String method, String url, int timeoutMs, String body) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(timeoutMs);
      connection.setReadTimeout(timeoutMs);
      // Only a request with a body writes one, as UTF-8 JSON. get passes null, so it sends no
      // Content-Type and writes nothing.
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // For 400 and above the body is on the error stream, which can be null; readAll turns null
      // into an empty body.
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      return new HttpResponse(url, status, readAll(in));
    } catch (Exception e) {
      BkLog.e(TAG, method + " " + url + " failed", e);
      return null;
    } finally {
      // Runs only after readAll has finished, because the returned response is built before the
      // finally block.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Collects every byte before decoding, so a UTF-8 character split across two 4096-byte reads
   * still decodes whole.
   */
  private static String readAll(InputStream in) throws IOException {
    if (in == null) {
      return "";
    }
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = stream.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
