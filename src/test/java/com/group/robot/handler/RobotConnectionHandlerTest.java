/*
 * Tests how a robot handles its game connection once it joins a room: it reuses a token kept in
 * Redis, leaves a room where it is alone, and the private shouldExitRoom check is called by
 * reflection. The first two tests run with the server and a group whose waiting room stops room
 * creation, and their wanfa 22 rooms are served on 6421.
 */
package com.group.robot.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.group.Fixture;
import com.group.robot.RobotManager;
import com.group.robot.info.RoomInfo;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RobotConnectionHandlerTest {
    @AfterEach
    void stop() {
        Fixture.stopServer();
    }

    @Test
    void robotWithATokenInRedisUsesItInsteadOfSigningIn() throws Exception {
        Fixture.reset(3301);
        Fixture.startServer();
        try (Jedis db0 = Fixture.redis(0)) {
            // A token already in this set must show up in the session sent with ready (1003).
            db0.sadd("{user}:3301_token", "kept-token");
        }
        Fixture.groupWithWaitingRoom(311, 22, 1, 1, 3309);
        Fixture.room("room:3111", 22, 311, 0, 2, "[1001]");

        Fixture.await("robot 3301 ready on 6421", 15,
                () -> Fixture.log().contains("6421 <- 1003 {session={user}:3301,kept-token}"));
        assertEquals("[1001,3301]", Fixture.hget(0, "room:3111", "players"));
    }

    @Test
    void robotStillAloneSixSecondsAfterReadyLeavesAndIsReleased() throws Exception {
        Fixture.reset(3311);
        Fixture.startServer();
        Fixture.groupWithWaitingRoom(312, 22, 1, 1, 3319);
        // The players list is empty, so once the robot joins it is alone.
        Fixture.room("room:3121", 22, 312, 0, 2, "[]");
        Fixture.awaitReady(6421, 3311);
        assertEquals(1, Fixture.start(3311));
        assertEquals(0, Fixture.leftover(312, 22));

        // The 12 s await covers the delay named in the test's name plus the release. After that,
        // the log must show 1005 sent to 6421 and then the robot's connection closed.
        Fixture.await("robot 3311 released", 12, () -> Fixture.start(3311) == 0 && Fixture.leftover(312, 22) == 1);
        assertTrue(Fixture.log().contains("6421 <- 1005 {}"));
        Fixture.await("the robot's connection closed", 5, () -> Fixture.log().contains("6421 connection closed (user 3311)"));
        assertEquals(null, Fixture.hget(0, "room:3121", "players"), "the game server deleted the empty room");
        assertEquals(0, RobotManager.getRobotManager().getRobotUsageCount(22));
    }

    @Test
    void exitCheckLeavesOnlyARobotThatIsAloneOrARoomThatIsGone() throws Exception {
        Fixture.reset(3321);
        // Reflection reaches the private method. No server runs here, and after reset 3321 is the
        // only robot account.
        Method shouldExitRoom = RobotConnectionHandler.class.getDeclaredMethod("shouldExitRoom", RoomInfo.class);
        shouldExitRoom.setAccessible(true);
        RobotConnectionHandler handler = new RobotConnectionHandler();
        RoomInfo room = new RoomInfo();
        room.setRoomId("room:3131");
        try (Jedis db0 = Fixture.redis(0)) {
            db0.hset("room:3131", "players", "[3321]");
            // Case by case: only the robot, nobody, or a players field that fails to parse each
            // mean leave, while 1001 present, with or without the robot, means stay.
            assertTrue((Boolean) shouldExitRoom.invoke(handler, room), "robot alone");
            db0.hset("room:3131", "players", "[1001,3321]");
            assertFalse((Boolean) shouldExitRoom.invoke(handler, room), "robot with a player");
            db0.hset("room:3131", "players", "[1001]");
            assertFalse((Boolean) shouldExitRoom.invoke(handler, room), "no robot");
            db0.hset("room:3131", "players", "[]");
            assertTrue((Boolean) shouldExitRoom.invoke(handler, room), "nobody");
            db0.hset("room:3131", "players", "");
            assertTrue((Boolean) shouldExitRoom.invoke(handler, room), "a players field that fails to parse");
        }
    }
}
