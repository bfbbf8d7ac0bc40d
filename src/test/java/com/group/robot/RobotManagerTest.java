/*
 * Tests the manager returned by getRobotManager while a server runs, with one free robot, 3201,
 * set up before each test. No other test here uses wanfa ids 97 and 98, so their counts and
 * handler start empty.
 */
package com.group.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.group.Fixture;
import com.group.robot.info.RobotInfo;
import com.group.robot.info.RoomInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RobotManagerTest {
    @BeforeEach
    void start() throws Exception {
        Fixture.reset(3201);
        Fixture.startServer();
    }

    @AfterEach
    void stop() {
        Fixture.stopServer();
    }

    @Test
    void cleanupReleasesARobotThatIsNoLongerInItsRoom() throws Exception {
        Fixture.groupWithWaitingRoom(211, 66, 1, 1, 3209);
        Fixture.room("room:2111", 66, 211, 0, 2, "[1001]");
        Fixture.awaitReady(6841, 3201);
        try (Jedis db0 = Fixture.redis(0)) {
            // Writing players without 3201 takes the robot out of its room. The 35 s await gives
            // the cleanup time to notice this, set start back to 0 and return the slot.
            db0.hset("room:2111", "players", "[1001]");
        }

        Fixture.await("robot 3201 released by the cleanup", 35, () -> Fixture.start(3201) == 0 && Fixture.leftover(211, 66) == 1);
        assertEquals(0, RobotManager.getRobotManager().getRobotUsageCount(66));
        assertTrue(Fixture.log().contains("机器人 3201 不在房间 room:2111 断开连接"));
    }

    @Test
    void usageCountNeverDropsBelowZero() {
        RobotManager manager = RobotManager.getRobotManager();
        manager.decreaseRobotCount(97);
        assertEquals(0, manager.getRobotUsageCount(97));
        manager.increaseRobotUsageCount(212, 97);
        manager.decreaseRobotCount(97);
        manager.decreaseRobotCount(97);
        manager.increaseRobotUsageCount(212, 97);
        assertEquals(1, manager.getRobotUsageCount(97));
    }

    @Test
    void aDisconnectRepeatedWhileItRunsIsSkipped() {
        RobotManager manager = RobotManager.getRobotManager();
        // Like the real handlers, this one's disconnect asks the manager to disconnect again.
        manager.addGameHandler(98, new RobotManagerInterface() {
            @Override
            public void connectRobot(RobotInfo robot, RoomInfo room) {
                robot.setCurrentWanfaId(room.getWanfaId());
                robot.setCurrentRoomId(room.getRoomId());
            }

            @Override
            public void disconnectRobot(RobotInfo robot) {
                // This re-enters safeDisconnectRobot for the same robot and room while the outer
                // call is still running, and the manager must skip it.
                manager.safeDisconnectRobot(robot.getRobotId(), 213, 98, "room:2131");
            }
        });
        Fixture.playConfig(213, 98, 1, 5);
        RobotInfo robot = new RobotInfo();
        robot.setRobotId(3201);
        RoomInfo room = new RoomInfo();
        room.setRoomId("room:2131");
        room.setGroupId(213);
        room.setWanfaId(98);
        manager.connectRobotToRoom(robot, room);
        // Connecting takes one robot from leftover_robot, so 5 becomes 4.
        assertEquals(4, Fixture.leftover(213, 98));

        manager.safeDisconnectRobot(3201, 213, 98, "room:2131");

        // A result of 5 rather than 6 shows that the nested call gave nothing back.
        assertEquals(5, Fixture.leftover(213, 98), "given back once");
        assertEquals(0, manager.getRobotUsageCount(98));
        assertNull(manager.getConnectedRobot(3201));
    }
}
