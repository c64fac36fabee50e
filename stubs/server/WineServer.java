/*
 * Stand-in for the maker's wine server, which can't be had here. A small working replacement
 * written from what the app sends and reads: barcode lookup, adding a barcode, shared reviews,
 * backups (export.php) and their restore list, restore and delete, and thumbnails from a folder.
 * It keeps everything in memory while it runs.
 *
 * Start: java stubs/server/WineServer.java PORT IMAGES_DIR   (port 0 picks a free one)
 * Then point the app at it: -Dwine.server=http://127.0.0.1:PORT/wine/a104/
 *                           -Dwine.thumbnails=http://127.0.0.1:PORT/wine/
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WineServer
{
    static class Backup
    {
        int id;
        String nickname, email, date, export, wishexport, count, wishcount;
    }

    private final HttpServer http;
    private final Path images;
    // barcode -> "name\nyear\nvarietal" or just the name
    private final Map<String, String> barcodes = new HashMap<>();
    private final List<Map<String, String>> reviews = new ArrayList<>();
    private final Map<Integer, Backup> backups = new LinkedHashMap<>();
    private int nextId = 1;

    public WineServer(int port, Path images) throws IOException
    {
        this.images = images;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        String op = path.substring(path.lastIndexOf('/') + 1);
        try
        {
            if (path.contains("/cache/"))
            {
                Path file = images.resolve(op).normalize();
                if (!file.startsWith(images) || !Files.isRegularFile(file))
                {
                    send(ex, 404, "not found");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                send(ex, 200, Files.readAllBytes(file));
                return;
            }
            switch (op)
            {
                case "barcode":
                    send(ex, 200, barcodes.getOrDefault(q.get("code"), "notfound"));
                    return;
                case "addBarcode":
                    barcodes.put(q.get("code"), q.get("item"));
                    send(ex, 200, "ok");
                    return;
                case "share":
                    reviews.add(q);
                    String code = q.getOrDefault("code", "");
                    if (!code.isEmpty())
                    {
                        String year = q.getOrDefault("year", "");
                        barcodes.put(code, q.get("name") + "\n" + (year.startsWith("-") ? "" : year) + "\n"
                                + q.getOrDefault("varietal", "0"));
                    }
                    send(ex, 200, "ok");
                    return;
                case "export.php":
                    // A form is in ISO-8859-1 unless its content type names a charset.
                    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    Charset charset = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim())
                            : StandardCharsets.ISO_8859_1;
                    Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), charset), charset);
                    Backup b = new Backup();
                    b.id = nextId++;
                    b.nickname = f.get("nickname");
                    b.email = f.get("email");
                    b.date = new SimpleDateFormat("MMM d, yyyy h:mma", Locale.US).format(new Date());
                    b.export = f.getOrDefault("export", "");
                    b.wishexport = f.getOrDefault("wishexport", "");
                    b.count = f.getOrDefault("count", "0");
                    b.wishcount = f.getOrDefault("wishcount", "0");
                    backups.put(b.id, b);
                    send(ex, 200, "ok");
                    return;
                case "restore":
                    restore(ex, q);
                    return;
                default:
                    send(ex, 404, "unknown");
            }
        }
        catch (RuntimeException e)
        {
            send(ex, 400, "error");
        }
    }

    private void restore(HttpExchange ex, Map<String, String> q) throws IOException
    {
        String mode = q.getOrDefault("mode", "");
        if (mode.equals("restore") || mode.equals("delete"))
        {
            Backup b = backups.get(Integer.parseInt(q.get(mode + "_id")));
            if (b == null || !owns(b, q))
            {
                send(ex, 404, "notfound");
            }
            else if (mode.equals("delete"))
            {
                backups.remove(b.id);
                send(ex, 200, "ok");
            }
            else
            {
                // The app reads this as one URL-encoded text: wines, the marker, wish-list wines.
                send(ex, 200, URLEncoder.encode(b.export + "<==================>" + b.wishexport, StandardCharsets.UTF_8));
            }
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (Backup b : backups.values())
        {
            if (owns(b, q))
            {
                json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(b.id)
                        .append(",\"date_created\":\"").append(b.date).append("\",\"count\":").append(Integer.parseInt(b.count))
                        .append(",\"wishcount\":").append(Integer.parseInt(b.wishcount)).append('}');
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, json.append(']').toString());
    }

    private static boolean owns(Backup b, Map<String, String> q)
    {
        return b.nickname.equals(q.get("nickname")) && b.email.equals(q.get("email"));
    }

    private static Map<String, String> form(String raw, Charset charset)
    {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
        {
            return map;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, charset), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException
    {
        if (!ex.getResponseHeaders().containsKey("Content-Type"))
        {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        WineServer server = new WineServer(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath().normalize());
        System.out.println("Wine server listening on http://127.0.0.1:" + server.port() + "/wine/a104/");
    }
}
