// Stand-in for the web app's server, which can't be had here: it takes the photo uploads that
// JsonRequestTask posts, at any path, and keeps each photo in memory under that path.
package com.obdevo.android.v6;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppServer {
  private final HttpServer server;
  private final Map<String, List<byte[]>> photos = new HashMap<>();
  private int lastId = 0;

  public WebAppServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The photos stored under the path, in the order posted. */
  public synchronized List<byte[]> photos(String path) {
    return photos.getOrDefault(path, new ArrayList<>());
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 400;
    String answer = "";
    if ("POST".equals(exchange.getRequestMethod())) {
      Map<String, String> fields = new HashMap<>();
      for (String pair : body.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                     URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
      byte[] photo = null;
      try {
        photo = Base64.getDecoder().decode(fields.remove("photo"));
      } catch (RuntimeException ex) { // no photo, or not base64
      }
      if (photo != null) {
        JSONObject stored = new JSONObject(fields);
        try {
          stored.put("id", store(exchange.getRequestURI().getPath(), photo)).put("bytes", photo.length);
        } catch (JSONException ex) {
          throw new IOException(ex);
        }
        status = 200;
        answer = stored.toString();
      }
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  private synchronized int store(String path, byte[] photo) {
    photos.computeIfAbsent(path, p -> new ArrayList<>()).add(photo);
    return ++lastId;
  }
}
