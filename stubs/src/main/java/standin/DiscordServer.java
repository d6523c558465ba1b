package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.*;


/**
 * Stand-in of Discord's API on 127.0.0.1 for one bot token and one guild with one text channel:
 * REST (users/@me, posting to the channel) on the given port, the gateway on the port + 1.
 * Usage: DiscordServer <port> <token> <channel-id>. Each posted message is printed and dispatched
 * as MESSAGE_CREATE; a console line "<user> <text>" is a message from that user.
 */
public class DiscordServer extends WebSocketServer {
    private static final JSONObject SELF = new JSONObject().put("id", "1000").put("username", "ConnectMe").put("bot", true);
    private final String token;
    private final String channel;
    private final AtomicLong ids = new AtomicLong(5000);
    private final StringBuffer output = new StringBuffer();
    private final HttpServer http;

    public DiscordServer(int port, String token, String channel) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port + 1));
        this.token = token;
        this.channel = channel;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        start();
    }

    public static void main(String[] args) throws IOException {
        DiscordServer server = new DiscordServer(Integer.parseInt(args[0]), args[1], args[2]);
        new BufferedReader(new InputStreamReader(System.in)).lines().map(line -> line.split(" ", 2))
            .forEach(words -> server.post(new JSONObject().put("id", String.valueOf(words[0].hashCode() & 0xffffff))
                .put("username", words[0]), words.length > 1 ? words[1] : ""));
    }

    public String output() { return output.toString(); }

    /** Dispatched to every connected bot, as Discord does. */
    public JSONObject post(JSONObject author, String content) {
        String line = "message channel=" + channel + " " + author.getString("username") + ": " + content;
        System.out.println(line);
        output.append(line).append('\n');
        JSONObject message = new JSONObject("{type:0,mentions:[],mention_roles:[],member:{roles:[]},guild_id:2000}")
            .put("id", ids.incrementAndGet()).put("channel_id", channel).put("author", author).put("content", content);
        broadcast(event("MESSAGE_CREATE", message));
        return message;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean authorized = ("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        // Only the end of the path is checked and any HTTP method reaches the same branch, while
        // Discord also routes by method.
        JSONObject body = !authorized ? new JSONObject("{message:'401: Unauthorized',code:0}")
            : path.endsWith("/users/@me") ? SELF
            : path.endsWith("/channels/" + channel + "/messages")
                ? post(SELF, new JSONObject(new JSONTokener(exchange.getRequestBody())).getString("content"))
            : new JSONObject("{message:'404: Not Found',code:0}");
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(!authorized ? 401 : body.has("code") ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        // Heartbeats are acknowledged but never required here; Discord closes a connection that
        // stops sending them.
        socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":40000}}");
    }

    public void onMessage(WebSocket socket, String text) {
        JSONObject payload = new JSONObject(text);
        if (payload.getInt("op") == 1) {
            socket.send("{\"op\":11}");
        } else if (payload.getInt("op") == 2 && !payload.getJSONObject("d").getString("token").equals(token)) {
            socket.close(4004, "Authentication failed.");
        } else if (payload.getInt("op") == 2) {
            socket.send(event("READY", new JSONObject("{session_id:1,private_channels:[],guilds:[{id:2000,unavailable:true}]}")
                .put("user", SELF)));
            socket.send(event("GUILD_CREATE", new JSONObject("{id:2000,afk_timeout:300,member_count:1,threads:[],emojis:[],"
                + "guild_scheduled_events:[],voice_states:[],roles:[{id:2000,name:'@everyone',permissions:0,color:0,position:0}],"
                + "channels:[{id:'" + channel + "',type:0,name:minecraft,position:0,permission_overwrites:[]}],"
                + "owner_id:1000,members:[{roles:[],user:" + SELF + "}]}")));
        }
    }

    private String event(String type, JSONObject data) {
        // One counter gives both message IDs and sequence numbers, so sequences skip values, while
        // Discord numbers each session's events one after another.
        return new JSONObject().put("op", 0).put("t", type).put("s", ids.incrementAndGet()).put("d", data).toString();
    }

    public void onClose(WebSocket socket, int code, String reason, boolean remote) { }

    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    public void onStart() { }
}
