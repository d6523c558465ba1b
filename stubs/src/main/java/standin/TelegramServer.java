package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.Executors;

import org.json.*;


/**
 * Stand-in of the Telegram Bot API on 127.0.0.1 for one bot token: getMe, getUpdates (long
 * polling) and sendMessage. Usage: TelegramServer <port> <token>; a console line
 * "<chat-id> <user> <text>" is a message from that user in that chat.
 */
public class TelegramServer {
    private final String token;
    private final List<JSONObject> updates = new ArrayList<>();
    private final StringBuffer output = new StringBuffer();
    private final HttpServer http;
    private int updateId;

    public TelegramServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        TelegramServer server = new TelegramServer(Integer.parseInt(args[0]), args[1]);
        new BufferedReader(new InputStreamReader(System.in)).lines().map(line -> line.split(" ", 3))
            .forEach(words -> server.receive(words[0], words[1], words.length > 2 ? words[2] : ""));
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String output() { return output.toString(); }

    public synchronized void receive(String chatId, String user, String text) {
        updates.add(new JSONObject().put("update_id", ++updateId).put("message", new JSONObject()
            .put("message_id", updateId).put("text", text).put("from", new JSONObject().put("first_name", user))
            .put("chat", new JSONObject().put("id", JSONObject.stringToValue(chatId)))));
        notifyAll();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Parameters are read only from a JSON body; Telegram also takes them from the query
        // string or a form.
        JSONObject params = new JSONObject(new JSONTokener(exchange.getRequestBody()));
        String method = exchange.getRequestURI().getPath().replace("/bot" + token + "/", "");
        JSONObject reply = new JSONObject().put("ok", true);
        switch (method) {
            case "getMe" -> reply.put("result", new JSONObject("{id:1,is_bot:true}"));
            case "getUpdates" -> reply.put("result", getUpdates(params.optLong("offset"), params.optInt("timeout")));
            case "sendMessage" -> {
                String line = "sendMessage chat=" + params.get("chat_id") + " topic=" + params.opt("message_thread_id")
                    + ": " + params.getString("text");
                System.out.println(line);
                output.append(line).append('\n');
                reply.put("result", new JSONObject("{message_id:1}"));
            }
            // Any other method, or a wrong token, gets 401 here, while Telegram answers 404 for an
            // unknown method.
            default -> reply = new JSONObject("{ok:false,error_code:401,description:Unauthorized}");
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.optInt("error_code", 200), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Confirms the updates before offset, then waits up to timeout seconds for one. */
    private synchronized JSONArray getUpdates(long offset, int timeout) {
        // No limit is applied, and a negative offset removes nothing, whereas Telegram counts a
        // negative offset back from the end of the queue.
        updates.removeIf(update -> update.getLong("update_id") < offset);
        try {
            if (updates.isEmpty()) {
                wait(timeout * 1000L + 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new JSONArray(updates);
    }
}
