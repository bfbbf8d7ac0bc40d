/*
 * Tests the room listener by writing room hashes to db0 and play configs to db11 while the server
 * runs, then reading back players, the account start column, leftover_robot and the log. A free
 * robot joins a waiting two-player room, and an ended room releases its robot. A config change for
 * a group with no waiting room asks robot_mj_cs on 8701 to create a room.
 */
package com.group.robot.connect;

import static com.group.Fixture.hget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.group.Fixture;
import com.group.robot.RobotManager;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RedisRoomListenerTest {
    @AfterEach
    void stop() {
        Fixture.stopServer();
    }

    private static Set<String> rooms() {
        try (Jedis db0 = Fixture.redis(0)) {
            return db0.keys("room:*");
        }
    }

    @Test
    void waitingPokerAndMahjongRoomsEachGetARobot() throws Exception {
        Fixture.reset(3101, 3102);
        Fixture.startServer();
        Fixture.groupWithWaitingRoom(121, 66, 1, 1, 3108);
        Fixture.groupWithWaitingRoom(122, 108, 1, 1, 3109);
        Fixture.room("room:1211", 66, 121, 0, 2, "[1001]");
        // The second room is written only after the first robot is ready. This fixes which free
        // account each room gets, which the player assertions rely on.
        Fixture.awaitReady(6841, 3101);
        Fixture.room("room:1221", 108, 122, 0, 2, "[1002]");
        Fixture.awaitReady(6841, 3102);

        assertEquals("[1001,3101]", hget(0, "room:1211", "players"));
        assertEquals("[1002,3102]", hget(0, "room:1221", "players"));
        assertEquals(1, Fixture.start(3101));
        assertEquals(1, Fixture.start(3102));
        assertEquals(0, Fixture.leftover(121, 66));
        assertEquals(0, Fixture.leftover(122, 108));
    }

    @Test
    void endedRoomReleasesItsRobot() throws Exception {
        Fixture.reset(3111);
        Fixture.startServer();
        Fixture.groupWithWaitingRoom(131, 66, 1, 1, 3119);
        Fixture.room("room:1311", 66, 131, 0, 2, "[1001]");
        Fixture.awaitReady(6841, 3111);

        try (Jedis db0 = Fixture.redis(0)) {
            // Status 3 ends the room, so within 5 s the robot must get start 0 and its slot must
            // go back to the group.
            db0.hset("room:1311", "status", "3");
        }
        Fixture.await("robot 3111 released", 5, () -> Fixture.start(3111) == 0 && Fixture.leftover(131, 66) == 1);
        assertEquals(0, RobotManager.getRobotManager().getRobotUsageCount(66));
    }

    @Test
    void roomsTheCodeSkipsGetNoRobot() throws Exception {
        Fixture.reset(3121);
        Fixture.startServer();
        Fixture.groupWithWaitingRoom(141, 66, 1, 1, 3128);
        Fixture.playConfig(142, 66, 0, 1);
        Fixture.room("room:1411", 66, 141, 0, 4, "[1001]");
        // 3128 is a robot account in use, so this room already holds a robot.
        Fixture.room("room:1412", 66, 141, 0, 2, "[3128]");
        Fixture.room("room:1421", 66, 142, 0, 2, "[1003]");

        // A robot that must never come can't be awaited, so the test gives the listener 3 s
        // instead.
        Thread.sleep(3000);
        assertEquals(0, Fixture.start(3121));
        assertEquals("[1001]", hget(0, "room:1411", "players"), "not a 2-player room");
        assertEquals("[3128]", hget(0, "room:1412", "players"), "already holds a robot");
        assertEquals("[1003]", hget(0, "room:1421", "players"), "shangxian_robot is 0");
        // The four rooms are room:1410, made by groupWithWaitingRoom, plus the three written here.
        assertEquals(4, rooms().size(), "nothing is created");
    }

    @Test
    void playConfigChangeCreatesARoomOnlyWhenTheGroupHasNoWaitingRoom() throws Exception {
        Fixture.reset(3131);
        Fixture.startServer();
        // Rooms that don't count as waiting: empty, full, ended, another group's, 4-player.
        Fixture.room("room:1511", 66, 151, 0, 2, "[]");
        Fixture.room("room:1512", 66, 151, 1, 2, "[1001,1002]");
        Fixture.room("room:1513", 66, 151, 2, 2, "[1003]");
        Fixture.room("room:1521", 66, 152, 0, 2, "[1004]");
        Fixture.room("room:1514", 66, 151, 0, 4, "[1005]");
        // Gives the listener time to see these rooms before the configs are set.
        Thread.sleep(1500);
        // A waiting room of group 152 stops creation there.
        Fixture.playConfig(152, 66, 1, 1);
        Fixture.playConfig(151, 66, 1, 1);

        Fixture.await("a room created for group 151", 15,
                () -> Fixture.log().contains("8701 <- create_room_for_robot {groupId=151, wanfaId=66, robotId=3131}"));
        Fixture.awaitReady(6841, 3131);
        // The greedy (?s).* keeps the last room key logged for a successful creation.
        String created = Fixture.log().replaceAll("(?s).*robot_mj_cs创建房间成功: (room:\\d+).*", "$1");
        assertEquals("[3131]", hget(0, created, "players"));
        assertEquals("151", hget(0, created, "group"));
        assertEquals(1, Fixture.start(3131));
        // 3131 was the only free account, so it goes to group 151's new room and group 152's
        // leftover stays at 1.
        assertEquals(0, Fixture.leftover(151, 66));
        assertEquals(1, Fixture.leftover(152, 66));
        assertFalse(Fixture.log().contains("create_room_for_robot {groupId=152"));
        assertTrue(Fixture.log().contains("8701 connection closed"), "robot_mj_cs's link is closed after the request");
    }

    @Test
    void noRoomIsMadeWhenRobotMjCsIsDown() throws Exception {
        Fixture.reset(3141);
        Fixture.startServer();
        Fixture.stopGameServer(8701);
        try {
            Fixture.playConfig(161, 66, 1, 1);
            Fixture.await("the failed request logged", 40, () -> Fixture.log().contains("通过TCP为群组 161 和玩法ID 66 创建房间时发生错误"));
            assertTrue(Fixture.log().contains("未连接到robot_mj_cs服务器"));
            assertTrue(rooms().isEmpty());
            // The failed creation must not take a slot from leftover_robot.
            assertEquals(1, Fixture.leftover(161, 66));
        } finally {
            // Restarts only 8701, because startGameServers skips the ports it still holds, so
            // later tests can reach it.
            Fixture.startGameServers();
        }
    }

    @Test
    void findRobotInPlayerListReturnsTheFirstRobotAccount() throws Exception {
        // reset runs without starting the server. Afterwards 3151 and 3152 are the only accounts,
        // so 1001 and 1002 don't count as robots.
        Fixture.reset(3151, 3152);
        // The space before 3151 does not stop it matching, and the first robot, 3151, is returned
        // rather than 3152.
        assertEquals(3151, RedisRoomListener.findRobotInPlayerList("[1001, 3151,3152]"));
        assertEquals(3152, RedisRoomListener.findRobotInPlayerList("[x,3152]"), "a bad entry is skipped");
        assertNull(RedisRoomListener.findRobotInPlayerList("[1001,1002]"));
        assertNull(RedisRoomListener.findRobotInPlayerList("[]"));
        assertNull(RedisRoomListener.findRobotInPlayerList(null));
    }
}
