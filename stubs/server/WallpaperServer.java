/*
 * Stand-in for the wallpaper service (wallpaper-service.example) and the app's backend
 * (backend.example), which can't be had here. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort settings, with its URLs unchanged. Given a folder whose
 * sub-folders are categories of image files, it serves the pages of wallpapers and the images,
 * and records the device registrations posted to the backend.
 *
 * Alone: java stubs/server/WallpaperServer.java PORT FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WallpaperServer {
    public static final int PAGE_SIZE = 20;

    private final File folder;
    private final HttpServer http;
    /** The form bodies posted to the backend, in the order they came. */
    public final List<String> registrations = new CopyOnWriteArrayList<String>();

    public WallpaperServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        WallpaperServer server = new WallpaperServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on 127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith("backend.example")
                && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            registrations.add(body);
            System.out.println("Backend: registration " + body);
            send(exchange, 200, "application/json", "{\"success\":1}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ajax/fondos.php")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String json = page(Integer.parseInt(query.getOrDefault("page", "1")),
                    query.getOrDefault("category", "all"));
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/content/(images|thumbs|preview)/.+")) {
            File image = new File(folder, path.split("/", 4)[3]);
            if (image.isFile()) {
                // A generic type: the JDK's URL.getContent() then hands back the stream, as
                // Android's does, instead of an AWT image.
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(image.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Page n (from 1) of the category's images, all of them for "all", ordered by path. */
    String page(int n, String category) {
        List<File> images = new ArrayList<File>();
        File[] categories = folder.listFiles(File::isDirectory);
        Arrays.sort(categories);
        for (File dir : categories) {
            File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            images.addAll(Arrays.asList(files));
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder json = new StringBuilder("{\"fondos\":[");
        int index = 0;
        int first = (n - 1) * PAGE_SIZE;
        for (int id = 1; id <= images.size(); id++) {
            File file = images.get(id - 1);
            String categoria = file.getParentFile().getName();
            if (!category.equals("all") && !category.equals(categoria)) {
                continue;
            }
            if (index >= first && index < first + PAGE_SIZE) {
                String name = file.getName();
                if (json.charAt(json.length() - 1) == '}') {
                    json.append(',');
                }
                json.append("{\"id\":").append(quote(String.valueOf(id)))
                        .append(",\"categoria\":").append(quote(categoria))
                        .append(",\"imagen\":").append(quote(categoria + "/" + name))
                        .append(",\"keywords\":").append(quote(name.replaceFirst("\\.[^.]*$", "")))
                        .append(",\"descripcion\":").append(quote(name))
                        .append(",\"created_at\":").append(quote(date.format(new Date(file.lastModified()))))
                        .append(",\"likes\":\"0\"}");
            }
            index++;
        }
        return json.append("]}").toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
