package com.group;

import static org.junit.jupiter.api.Assertions.fail;

import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Routes;

import gameserver.GameServers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/**
 * What the jobs' tests share: the services' data, the stand-in game servers, the extension started
 * as its host starts it, and the log it writes.
 */
public final class Fixture {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final Map<Integer, ServerSocket> GAME_SERVERS = new HashMap<>();
    private static int logMark;
    private static MainServer server;

    static {
        System.setErr(new PrintStream(new Tee(System.err), true, StandardCharsets.UTF_8));
        System.setOut(new PrintStream(new Tee(System.out), true, StandardCharsets.UTF_8));
    }

    /** Deletes every account and all Redis data, then adds free robot accounts with these ids. */
    public static void reset(int... robotIds) throws SQLException {
        update("DELETE FROM `account`");
        for (int robotId : robotIds) {
            addRobot(robotId, 0);
        }
        try (Jedis jedis = redis(0)) {
            jedis.flushAll();
        }
        synchronized (LOG) {
            logMark = LOG.size();
        }
    }

    public static void addRobot(int robotId, int start) throws SQLException {
        update("INSERT INTO `account` (id, acc, nick, password, jiqiren, start) VALUES (?, ?, ?, ?, 9998, ?)",
                robotId, "robot" + robotId, "Robot " + robotId, "pw" + robotId, start);
    }

    /** Starts the stand-in game servers that are not running, and the extension as the host does. */
    public static void startServer() throws IOException {
        startGameServers();
        server = new MainServer();
        server.configRoute(new Routes());
        server.onStart();
    }

    /** Stops the extension as the host does, if one was started. */
    public static void stopServer() {
        if (server != null) {
            server.onStop();
            server = null;
        }
    }

    public static void startGameServers() throws IOException {
        for (int port : new int[] {8701, 6311, 6421, 6841}) {
            if (!GAME_SERVERS.containsKey(port)) {
                GAME_SERVERS.put(port, GameServers.start(port));
            }
        }
    }

    public static void stopGameServer(int port) throws IOException {
        GAME_SERVERS.remove(port).close();
    }

    public static Jedis redis(int db) {
        return Redis.use("group1_db" + db).getJedis();
    }

    public static void room(String roomKey, int wanfaId, int groupId, int status, int maxPlayers, String players) {
        Map<String, String> room = new HashMap<>();
        room.put("game", String.valueOf(wanfaId));
        room.put("group", String.valueOf(groupId));
        room.put("status", String.valueOf(status));
        room.put("maxPlayers", String.valueOf(maxPlayers));
        room.put("players", players);
        try (Jedis jedis = redis(0)) {
            jedis.hset(roomKey, room);
        }
    }

    public static void playConfig(int groupId, int wanfaId, int shangxianRobot, int leftoverRobot) {
        Map<String, String> config = new HashMap<>();
        config.put("shangxian_robot", String.valueOf(shangxianRobot));
        config.put("leftover_robot", String.valueOf(leftoverRobot));
        try (Jedis jedis = redis(11)) {
            jedis.hset("g{" + groupId + "}:play:" + wanfaId, config);
        }
    }

    /**
     * A group whose play config is set while it already has a waiting room, held by the busy robot
     * account busyRobotId: nothing is created for it, and releases don't create rooms either.
     */
    public static void groupWithWaitingRoom(int groupId, int wanfaId, int shangxianRobot, int leftoverRobot,
            int busyRobotId) throws SQLException {
        addRobot(busyRobotId, 1);
        room("room:" + groupId + "0", wanfaId, groupId, 0, 2, "[" + busyRobotId + "]");
        playConfig(groupId, wanfaId, shangxianRobot, leftoverRobot);
    }

    public static String hget(int db, String key, String field) {
        return Redis.use("group1_db" + db).hget(key, field);
    }

    public static int leftover(int groupId, int wanfaId) {
        return Integer.parseInt(hget(11, "g{" + groupId + "}:play:" + wanfaId, "leftover_robot"));
    }

    /** The start column of an account, or -1 when there is no such account. */
    public static int start(int robotId) {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("SELECT start FROM `account` WHERE id = ?")) {
            statement.setInt(1, robotId);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getInt(1) : -1;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the program logged since the last reset. */
    public static String log() {
        synchronized (LOG) {
            byte[] bytes = LOG.toByteArray();
            return new String(bytes, logMark, bytes.length - logMark, StandardCharsets.UTF_8);
        }
    }

    /** Waits until the game server on port logged ready (1003) from robotId. */
    public static void awaitReady(int port, int robotId) throws InterruptedException {
        await("robot " + robotId + " ready on " + port, 15,
                () -> log().contains(port + " <- 1003 {session={user}:" + robotId + ","));
    }

    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not within " + seconds + " s: " + what);
            }
            Thread.sleep(100);
        }
    }

    private static void update(String sql, Object... params) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/robot_mgr"),
                System.getProperty("db.user", "robot"), System.getProperty("db.password", "robot"));
    }

    /** Writes to the console and to the captured log. */
    private static final class Tee extends java.io.OutputStream {
        private final PrintStream console;

        Tee(PrintStream console) { this.console = console; }

        @Override
        public void write(int b) {
            console.write(b);
            synchronized (LOG) {
                LOG.write(b);
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            console.write(bytes, offset, length);
            synchronized (LOG) {
                LOG.write(bytes, offset, length);
            }
        }
    }
}
