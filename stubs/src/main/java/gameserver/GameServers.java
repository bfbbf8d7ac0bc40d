// Stand-in for the game's servers, in one program on 127.0.0.1: robot_mj_cs's link for the robot
// manager (8701: init_connection, create_room_for_robot) and the game servers that robots join
// (6311, 6421, 6841: 1003 ready, 1005 leave). Rooms live in Redis db0; each request, and each
// connection that closes, is logged.
package gameserver;

import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import taurus.client.Wire;
import taurus.client.business.GroupRoomBusiness;

public class GameServers {
    private static final Logger log = LoggerFactory.getLogger(GameServers.class);
    private static final AtomicInteger lastRoom = new AtomicInteger(10000);

    public static void main(String[] args) throws IOException {
        for (int port : new int[] {8701, 6311, 6421, 6841}) {
            start(port);
        }
    }

    /** Serves on 127.0.0.1:port until the returned socket is closed. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(port, client), "game-server-" + port + "-client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "game-server-" + port).start();
        log.info("listening on 127.0.0.1:{}", port);
        return server;
    }

    private static void serve(int port, Socket client) {
        String user = null;
        try (Socket socket = client;
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            while (true) {
                Wire request = Wire.read(in);
                log.info("{} <- {} {}", port, request.command, request.param);
                TObject reply = new TObject();
                int code = 0;
                try {
                    switch (request.command) {
                        case "init_connection":
                            break;
                        case "create_room_for_robot":
                            reply = createRoom(request.param);
                            break;
                        case "1003": // ready: the session "{user}:<id>,<token>" names this connection's user
                            String session = request.param.getString("session");
                            user = session.substring(session.indexOf(':') + 1, session.indexOf(','));
                            break;
                        case "1005": // leave
                            leave(user);
                            break;
                        default:
                            code = 1;
                    }
                } catch (RuntimeException e) {
                    log.warn("{} failed: {}", request.command, e.toString());
                    code = 1;
                }
                Wire.write(out, request.id, request.command, code, reply);
            }
        } catch (IOException e) {
            log.info("{} connection closed (user {})", port, user);
        }
    }

    private static TObject createRoom(TObject param) {
        try (Jedis jedis = Redis.use().getJedis()) {
            String roomKey;
            do {
                roomKey = "room:" + lastRoom.incrementAndGet();
            } while (jedis.exists(roomKey));
            Map<String, String> room = new HashMap<>();
            room.put("group", String.valueOf(param.getInt("groupId")));
            room.put("game", String.valueOf(param.getInt("wanfaId")));
            room.put("status", "0");
            room.put("maxPlayers", "2");
            room.put("players", "[" + param.getInt("robotId") + "]");
            jedis.hset(roomKey, room);
            TObject reply = new TObject();
            reply.putString("roomKey", roomKey);
            reply.putInt("groupId", param.getInt("groupId"));
            reply.putInt("wanfaId", param.getInt("wanfaId"));
            return reply;
        }
    }

    /** Takes the user out of the room whose players hold it; a room left empty is deleted. */
    private static void leave(String user) {
        try (Jedis jedis = Redis.use().getJedis()) {
            for (String roomKey : jedis.keys("room:*")) {
                List<String> players = GroupRoomBusiness.playerIds(jedis.hget(roomKey, "players"));
                if (players.remove(user)) {
                    if (players.isEmpty()) {
                        jedis.del(roomKey);
                    } else {
                        jedis.hset(roomKey, "players", GroupRoomBusiness.playersField(players));
                    }
                    return;
                }
            }
        }
    }
}
