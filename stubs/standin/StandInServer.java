/*
 * Stand-in for the two outside services that can't be reached here: the search suggestion service
 * (OpenSearch suggestions JSON) and the image recognition upload (/pictureup/uploadshitu). A JDK
 * HttpServer on loopback; the app keeps its own URLs and reaches it as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Start: java -cp target/classes standin.StandInServer PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every path on loopback with JSON. Paths ending in /pictureup/uploadshitu get the file
 * name and byte count of the multipart part named image. All other paths get suggestions shaped as
 * [q,[words]], taken from a fixed list of words that contain q, with an empty list when q is
 * missing or empty. Any answer that starts with an error object is sent with status 400.
 */
public class StandInServer {

    private static final String[] WORDS = {
            "android", "android studio", "apple", "java", "javascript", "kotlin", "weather",
            "天气", "天气预报", "翻译", "地图", "新闻",
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("stand-in server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] request;
        try (InputStream in = exchange.getRequestBody()) {
            request = in.readAllBytes();
        }
        String answer;
        if (exchange.getRequestURI().getPath().endsWith("/pictureup/uploadshitu")) {
            answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), request);
        } else {
            answer = suggest(exchange.getRequestURI().getRawQuery());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.startsWith("{\"error") ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** ["q", [every word that contains q]] */
    private static String suggest(String rawQuery) {
        String q = "";
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (param.startsWith("q=")) {
                q = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
            }
        }
        StringBuilder json = new StringBuilder("[" + quote(q) + ",[");
        for (String word : WORDS) {
            if (!q.isEmpty() && word.contains(q)) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(quote(word));
            }
        }
        return json.append("]]").toString();
    }

    /** Reports the file name and byte count of the multipart part named "image". */
    private static String upload(String contentType, byte[] request) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            return "{\"error\":\"not multipart\"}";
        }
        String body = new String(request, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"image\"(?:; filename=\"([^\"]*)\")?")
                    .matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (name.find()) {
                int bytes = part.length() - headerEnd - 4 - 2; // the part ends in CRLF
                return "{\"file\":" + quote(String.valueOf(name.group(1))) + ",\"bytes\":" + bytes + "}";
            }
        }
        return "{\"error\":\"no image part\"}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
