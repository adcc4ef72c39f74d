/*
 * Stand-in server: takes the place of the web service (webcam lists, PIN login, version check),
 * its picture relay and the webcams themselves, none of which are here.
 * Every answer is worked out from the request and the data file (stubs/webcams.txt).
 * Start with the JDK alone: java stubs/WebcamServer.java [port, default 8765] [data file]
 * It serves the web service under /mywebcam/, the picture relay under /relay/ and the webcams under /cam/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public class WebcamServer {

    private static String newestVersion = "0";
    private static final List<String[]> users = new ArrayList<>();
    // id -> {id, name, ptz, place, locked, password, message}
    private static final Map<String, String[]> webcams = new LinkedHashMap<>();
    private static final AtomicInteger frame = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String dataFile = args.length > 1 ? args[1] : "stubs/webcams.txt";
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 0) {
                continue;
            }
            String key = line.substring(0, equals);
            String[] fields = line.substring(equals + 1).split(";", -1);
            if (key.equals("version")) {
                newestVersion = fields[0];
            } else if (key.equals("user")) {
                users.add(fields);
            } else if (key.equals("webcam")) {
                webcams.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WebcamServer::answer);
        server.start();
        System.out.println("WebcamServer on port " + port + " with " + dataFile);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println(path + (rawQuery == null ? "" : "?" + rawQuery));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/cam/";
        String[] webcam = webcams.get(query.get("id"));
        String text = null;
        switch (path) {
            case "/mywebcam/j2meNew/eye_list.php":
                text = list(base, w -> !"2".equals(query.get("abc")) || w[2].equals("1"));
                break;
            case "/mywebcam/j2meNew/user_login.php":
                text = "FAILED";
                for (String[] user : users) {
                    if (user[0].equals(query.get("pin"))) {
                        text = "SUCCESS||" + user[1];
                    }
                }
                break;
            case "/mywebcam/j2meNew/user_list.php":
                List<String> owned = new ArrayList<>();
                for (String[] user : users) {
                    if (user[1].equals(query.get("ID"))) {
                        owned.addAll(Arrays.asList(user[2].split(",")));
                    }
                }
                text = list(base, w -> owned.contains(w[0]));
                break;
            case "/mywebcam/check_mywebcam.php":
                text = older(query.getOrDefault("ver", ""), newestVersion) ? "new" : "current";
                break;
            case "/cam/login":
                text = webcam != null && webcam[5].equals(query.get("password")) ? "passed" : "failed";
                break;
            case "/cam/stream":
                text = webcam == null ? null : webcam[6].isEmpty() ? "OK" : webcam[6];
                break;
            case "/relay/image":
                if (webcam != null) {
                    send(exchange, 200, "0".equals(query.get("format")) ? "image/jpeg" : "image/png", picture(webcam, query.get("format")));
                    return;
                }
                break;
        }
        if (text == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // count||name||info||name||info... where info is url;id;ptz;place;locked;login path;stream path
    private static String list(String base, Predicate<String[]> chosen) {
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (String[] w : webcams.values()) {
            if (chosen.test(w)) {
                count++;
                items.append("||").append(w[1]).append("||").append(String.join(";", base, w[0], w[2], w[3], w[4],
                        "login?id=" + w[0], "stream?id=" + w[0]));
            }
        }
        return count + items.toString();
    }

    private static boolean older(String version, String newest) {
        String[] a = version.split("\\.");
        String[] b = newest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    // the webcam's name and a frame number that grows with each request
    private static byte[] picture(String[] webcam, String format) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB(number(webcam[0]) * 0.17f, 0.6f, 0.7f)));
        graphics.fillRect(0, 0, 160, 120);
        graphics.setColor(Color.WHITE);
        graphics.drawString(webcam[1], 10, 50);
        graphics.drawString("Frame " + frame.incrementAndGet(), 10, 75);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "0".equals(format) ? "jpg" : "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
