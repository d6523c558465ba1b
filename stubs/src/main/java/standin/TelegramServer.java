package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the Telegram Bot API on 127.0.0.1: getMe, getUpdates (long polling) and
 * sendMessage, for one bot token. Usage: TelegramServer <port> <token>. A console line
 * "<chat-id> <user> <text>" becomes a message from that user in that chat.
 */
public class TelegramServer {
    private final String token;
    private final List<JSONObject> updates = new ArrayList<>();
    private final StringBuffer output = new StringBuffer();
    private final HttpServer http;
    private int nextUpdateId = 1;

    public TelegramServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        TelegramServer server = new TelegramServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Telegram stand-in on 127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ", 3);
            if (words.length == 3) {
                server.receive(words[0], words[1], words[2]);
            } else {
                System.out.println("Usage: <chat-id> <user> <text>");
            }
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Each message the bot sent, a line each. */
    public String output() {
        return output.toString();
    }

    /** A text message from a user in a chat, for the next getUpdates. */
    public synchronized void receive(String chatId, String user, String text) {
        JSONObject from = new JSONObject().put("id", user.hashCode() & 0xffffff).put("is_bot", false).put("first_name", user);
        updates.add(new JSONObject().put("update_id", nextUpdateId++).put("message", new JSONObject()
            .put("message_id", nextUpdateId).put("date", System.currentTimeMillis() / 1000).put("from", from)
            .put("chat", new JSONObject().put("id", JSONObject.stringToValue(chatId))).put("text", text)));
        notifyAll();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object result;
        if (path.length != 3 || !path[1].equals("bot" + token)) {
            reply(exchange, 401, new JSONObject().put("ok", false).put("error_code", 401).put("description", "Unauthorized"));
            return;
        }
        switch (path[2]) {
            case "getMe" -> result = new JSONObject().put("id", 1).put("is_bot", true).put("first_name", "ConnectMe");
            case "getUpdates" -> result = getUpdates(params.optLong("offset"), params.optInt("timeout"));
            case "sendMessage" -> {
                String line = "sendMessage chat=" + params.get("chat_id") + " topic=" + params.opt("message_thread_id")
                    + ": " + params.getString("text");
                System.out.println(line);
                output.append(line).append('\n');
                result = new JSONObject().put("message_id", 1).put("text", params.getString("text"));
            }
            default -> {
                reply(exchange, 404, new JSONObject().put("ok", false).put("error_code", 404).put("description", "Not Found"));
                return;
            }
        }
        reply(exchange, 200, new JSONObject().put("ok", true).put("result", result));
    }

    /** Confirms the updates before offset, then waits up to timeout seconds for one. */
    private synchronized JSONArray getUpdates(long offset, int timeout) {
        updates.removeIf(update -> update.getLong("update_id") < offset);
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (updates.isEmpty() && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        return new JSONArray(updates);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
