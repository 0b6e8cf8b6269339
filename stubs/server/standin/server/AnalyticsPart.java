// Stand-in for the game's concurrent-user (CCU) server and remote logging check: answers the binary /ccu2 heartbeats
// and /configuration/verifyRemoteLogging on 127.0.0.1.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics part of the server: it reads each CCU heartbeat (int64 fields, little-endian, and a
 * server id with a one-byte length) and keeps it. A body that does not hold a whole heartbeat is
 * refused (500), as with any failure of the active server. It also holds the remote logging tokens given
 * out (by a test) with their end, and answers whether a token allows remote logging and for how long.
 */
public final class AnalyticsPart implements Server.Part {

    /** One heartbeat as the SDK sent it; standby is true when it came again after the active call failed. */
    public record Heartbeat(long dateTime, long appIndex, long vid, long did, long session, long playTime, String serverId,
                            long playOutTime, long prevLatency, long timestamp, boolean standby, long userIndex, String activeStatus) { }

    private final Server server;
    private final List<Heartbeat> heartbeats = new ArrayList<>();
    private final Map<String, Long> remoteLoggingEnds = new HashMap<>();   // token -> end, ms since the epoch

    AnalyticsPart(Server server) {
        this.server = server;
    }

    /** The heartbeats received so far, oldest first. */
    public List<Heartbeat> heartbeats() {
        synchronized (server) {
            return new ArrayList<>(heartbeats);
        }
    }

    /** Gives out a remote logging token that allows remote logging for the given minutes from now. */
    public void giveRemoteLoggingToken(String token, int minutes) {
        synchronized (server) {
            remoteLoggingEnds.put(token, System.currentTimeMillis() + minutes * 60_000L);
        }
    }

    @Override
    public byte[] answer(HttpExchange exchange, String path, String text) {
        if (path.equals("/configuration/verifyRemoteLogging")) return verifyRemoteLogging(text);
        if (!path.equals("/ccu2")) return null;
        ByteBuffer b = ByteBuffer.wrap((byte[]) exchange.getAttribute("body")).order(ByteOrder.LITTLE_ENDIAN);
        try {
            long dateTime = b.getLong(), appIndex = b.getLong(), vid = b.getLong(), did = b.getLong(), session = b.getLong(), playTime = b.getLong();
            byte[] serverId = new byte[b.get() & 0xff];
            b.get(serverId);
            long playOutTime = b.getLong(), prevLatency = b.getLong(), timestamp = b.getLong(), standby = b.getLong(), userIndex = b.getLong();
            if (b.hasRemaining()) throw new IllegalArgumentException("ccu body is longer than its fields");
            heartbeats.add(new Heartbeat(dateTime, appIndex, vid, did, session, playTime, new String(serverId, StandardCharsets.UTF_8),
                    playOutTime, prevLatency, timestamp, standby != 0, userIndex, exchange.getRequestHeaders().getFirst("X-Ccu-Active-Status")));
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("ccu body is shorter than its fields");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        return new byte[0];
    }

    /** Whether the token of the request still allows remote logging, and for how many minutes more (begun ones count). */
    private byte[] verifyRemoteLogging(String text) {
        JsonElement token = JsonParser.parseString(text).getAsJsonObject().get("token");
        long left = token == null ? 0 : remoteLoggingEnds.getOrDefault(token.getAsString(), 0L) - System.currentTimeMillis();
        JsonObject reply = new JsonObject();
        reply.addProperty("result_code", 0);
        reply.addProperty("result_message", "success");
        reply.addProperty("verify", left > 0);
        reply.addProperty("remain_minutes", Math.max(0, (left + 59_999) / 60_000));
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }
}
