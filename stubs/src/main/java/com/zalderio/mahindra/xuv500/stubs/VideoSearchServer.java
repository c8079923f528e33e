/*
 * Stand-in for the YouTube Data API's search service (www.googleapis.com/youtube/v3/search), which can't be
 * reached here. It answers the search that the phone's video manual (EManual, through ApiClient and YoutubeApi)
 * sends, from a small catalogue it serves (video-catalogue.tsv), newest first, a page at a time, and serves each
 * video's thumbnail as a plain one-colour image.
 * Start: java -cp stubs/target/classes:<gson jar> com.zalderio.mahindra.xuv500.stubs.VideoSearchServer [port]
 * and point the phone at it with the system property xuv500.youtube.url=http://127.0.0.1:<port>/youtube/v3/
 */
package com.zalderio.mahindra.xuv500.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A search service on this machine that pages through its catalogue with pageToken and nextPageToken.
 */
public class VideoSearchServer {

    private final HttpServer server;
    private final List<String[]> catalogue = new ArrayList<>();

    /**
     * Serves on 127.0.0.1 at this port (0 takes a free one).
     */
    public VideoSearchServer(int port) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                VideoSearchServer.class.getResourceAsStream("/video-catalogue.tsv"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isEmpty()) {
                catalogue.add(line.split("\t"));
            }
        }
        in.close();
        // "order=date": the newest video first
        catalogue.sort(Comparator.comparing((String[] video) -> video[1]).reversed());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtube/v3/search", this::search);
        server.createContext("/vi/", this::thumbnail);
        server.start();
    }

    /**
     * @return the base URL that ApiClient takes, ending in /youtube/v3/
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/youtube/v3/";
    }

    /**
     * Stops serving.
     */
    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String key = query.get("key");
        if (key == null || key.isEmpty()) {
            reply(exchange, 400, error("Required parameter: key"));
            return;
        }
        int perPage = 5;
        int start = 0;
        try {
            if (query.containsKey("maxResults")) {
                perPage = Math.max(0, Math.min(50, Integer.parseInt(query.get("maxResults"))));
            }
            String token = query.get("pageToken");
            if (token != null && !token.isEmpty()) {
                start = Integer.parseInt(token.substring(1));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error("Invalid pageToken or maxResults"));
            return;
        }
        JsonArray items = new JsonArray();
        int end = Math.min(catalogue.size(), start + perPage);
        for (int i = start; i < end; i++) {
            String[] video = catalogue.get(i);
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", video[0]);
            JsonObject medium = new JsonObject();
            medium.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/vi/" + video[0] + "/mqdefault.jpg");
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("medium", medium);
            JsonObject snippet = new JsonObject();
            snippet.addProperty("publishedAt", video[1]);
            snippet.addProperty("title", video[2]);
            snippet.add("thumbnails", thumbnails);
            JsonObject item = new JsonObject();
            item.add("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", catalogue.size());
        pageInfo.addProperty("resultsPerPage", perPage);
        JsonObject body = new JsonObject();
        if (end < catalogue.size()) {
            body.addProperty("nextPageToken", "P" + end);
        }
        body.add("pageInfo", pageInfo);
        body.add("items", items);
        reply(exchange, 200, body);
    }

    /**
     * Answers the thumbnail URLs that the search hands out (/vi/<id>/mqdefault.jpg) with a plain 320x180 image of
     * one solid colour.
     */
    private void thumbnail(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x3B6EA5));
        graphics.fillRect(0, 0, 320, 180);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream out = exchange.getResponseBody();
        bytes.writeTo(out);
        out.close();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", 400);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Runs the service until the process ends: args[0] is the port (default 8089).
     */
    public static void main(String[] args) throws IOException {
        VideoSearchServer server = new VideoSearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Video search stand-in at " + server.baseUrl());
    }
}
