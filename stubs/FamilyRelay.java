// Stand-in for the family relay server, in memory; java stubs/FamilyRelay.java <port> serves 127.0.0.1.
// Family side: /code, /help, /session, /image (latest frame), /end?id=. Phone side, token in header
// Token: /pair?code=&name=, /poll, /accept?id=, /ready?id=&width=&height=, /screen?.., /frame?id=, /end?id=.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class FamilyRelay {
    public String code, token, id, status;
    public int width, height, frames, sessions;
    public byte[] frame;
    public HttpServer server;

    public static FamilyRelay start(int port) throws IOException {
        FamilyRelay relay = new FamilyRelay(); relay.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        relay.server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>(); String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2); query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            Object reply = relay.act(exchange.getRequestURI().getPath().substring(1), query,
                exchange.getRequestHeaders().getFirst("Token"), exchange.getRequestBody().readAllBytes());
            byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/jpeg" : "application/json");
            exchange.sendResponseHeaders(reply instanceof Integer ? (Integer) reply : 200, out.length);
            exchange.getResponseBody().write(out); exchange.close();
        });
        relay.server.start(); return relay;
    }

    public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0])); }

    // Answers JSON text, the frame's bytes, or an HTTP error status.
    public synchronized Object act(String path, Map<String, String> query, String from, byte[] body) {
        boolean live = id != null && !status.equals("ended"), current = live && id.equals(query.get("id"));
        switch (path) {
            case "code": code = String.format("%06d", new Random().nextInt(1000000)); return "{\"code\":\"" + code + "\"}";
            case "pair":
                if (code == null || !code.equals(query.get("code"))) return 403;
                code = null; token = UUID.randomUUID().toString(); return "{\"token\":\"" + token + "\"}";
            case "help": if (token == null) return 409; id = "s" + ++sessions; status = "requested"; width = height = frames = 0; frame = null; return session();
            case "session": return session();
            case "image": return frame == null ? 404 : frame;
            case "end": if (!current) return 409; status = "ended"; return session();
        }
        if (token == null || !token.equals(from)) return 401;
        if (path.equals("poll")) return "{\"session\":" + (live ? session() : "null") + "}";
        if (!current || !status.equals(path.equals("accept") ? "requested" : path.equals("ready") ? "awaiting_capture" : "sharing")) return 409;
        switch (path) {
            case "accept": status = "awaiting_capture"; return session();
            case "frame": frame = body; frames++; return session();
            case "ready": status = "sharing"; // and, as screen, the size
            case "screen": width = Integer.parseInt(query.get("width")); height = Integer.parseInt(query.get("height")); return session();
        }
        return 404;
    }

    String session() {
        return id == null ? "null" : "{\"id\":\"" + id + "\",\"status\":\"" + status + "\",\"width\":" + width + ",\"height\":" + height + ",\"frames\":" + frames + "}";
    }
}
