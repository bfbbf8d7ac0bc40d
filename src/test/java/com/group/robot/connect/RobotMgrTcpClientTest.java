/*
 * Tests the TCP client for robot_mj_cs. Its constructor performs the init_connection handshake,
 * and sendCreateRoomForRobot returns a future that either gives a RoomInfo or fails with an
 * ExecutionException carrying the reason. The first test talks to the game server Fixture runs on
 * 8701, and the others talk to replyingServer, which answers with chosen codes.
 */
package com.group.robot.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.group.Fixture;
import com.group.robot.info.RoomInfo;
import com.taurus.core.entity.TObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import taurus.client.Wire;

class RobotMgrTcpClientTest {
    @Test
    void handshakeThenCreateRoomRepliesWithTheNewRoom() throws Exception {
        Fixture.reset();
        Fixture.startGameServers();
        RobotMgrTcpClient client = new RobotMgrTcpClient("127.0.0.1", 8701);
        try {
            assertTrue(client.isConnected());
            RoomInfo room = client.sendCreateRoomForRobot(401, 66, 3401).get(5, TimeUnit.SECONDS);
            assertTrue(room.getRoomId().startsWith("room:"));
            assertEquals(401, room.getGroupId());
            assertEquals(66, room.getWanfaId());
            assertEquals("[3401]", Fixture.hget(0, room.getRoomId(), "players"));
        } finally {
            client.close();
        }
    }

    @Test
    void refusedHandshakeOrCreateFailsTheRequest() throws Exception {
        // The first server refuses the handshake with code 1. The second accepts the handshake and
        // then answers the create request with 7.
        try (ServerSocket refusesHandshake = replyingServer(1, 0); ServerSocket refusesCreate = replyingServer(0, 7)) {
            RobotMgrTcpClient notLoggedIn = new RobotMgrTcpClient("127.0.0.1", refusesHandshake.getLocalPort());
            assertFalse(notLoggedIn.isConnected());
            ExecutionException notConnected = assertThrows(ExecutionException.class,
                    () -> notLoggedIn.sendCreateRoomForRobot(402, 66, 3402).get(5, TimeUnit.SECONDS));
            // A client whose handshake failed still returns a future, and that future fails with a
            // not-connected message.
            assertTrue(notConnected.getCause().getMessage().contains("未连接"));
            notLoggedIn.close();

            RobotMgrTcpClient client = new RobotMgrTcpClient("127.0.0.1", refusesCreate.getLocalPort());
            assertTrue(client.isConnected());
            ExecutionException failed = assertThrows(ExecutionException.class,
                    () -> client.sendCreateRoomForRobot(402, 66, 3402).get(5, TimeUnit.SECONDS));
            assertTrue(failed.getCause().getMessage().endsWith("错误码: 7"));
            client.close();
        }
    }

    @Test
    void aReplyWithoutTheRoomsFieldsDoesNotStopLaterReplies() throws Exception {
        // Codes 0 then 7: the first create gets success with an empty param that lacks the room's
        // fields, and every later create gets 7.
        try (ServerSocket server = replyingServer(0, 0, 7)) {
            RobotMgrTcpClient client = new RobotMgrTcpClient("127.0.0.1", server.getLocalPort());
            try {
                // This future is not awaited. What matters is that the client goes on to complete
                // the next one.
                client.sendCreateRoomForRobot(403, 66, 3403);
                ExecutionException failed = assertThrows(ExecutionException.class,
                        () -> client.sendCreateRoomForRobot(403, 66, 3403).get(5, TimeUnit.SECONDS));
                assertTrue(failed.getCause().getMessage().endsWith("错误码: 7"));
            } finally {
                client.close();
            }
        }
    }

    /**
     * A robot_mj_cs that answers init_connection with initCode, and the other requests in turn with
     * codes, the last one repeated; every reply carries an empty param.
     */
    private static ServerSocket replyingServer(int initCode, int... codes) throws Exception {
        // Port 0 picks a free loopback port, and the single accept serves one client for the whole
        // life of the server.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
                // Loops until a read fails, which happens once the client or the test closes the
                // socket.
                for (int replies = 0; true; ) {
                    Wire request = Wire.read(in);
                    // The handshake does not advance replies. For example, codes (0, 7) give 0 to
                    // the first create, then 7 to the second and to every later one.
                    int code = request.command.equals("init_connection") ? initCode
                            : codes[Math.min(replies++, codes.length - 1)];
                    // Echoing the request's id lets the client match this reply to its request.
                    Wire.write(out, request.id, request.command, code, new TObject());
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Daemon, so that a thread still blocked in accept or read does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }
}
