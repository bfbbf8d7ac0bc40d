/*
 * Drives the extension through Fixture the way its host would, then checks what it leaves in
 * Redis, in the account table and in the captured log. Log checks only see lines written since the
 * last Fixture.reset.
 */
package com.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taurus.core.entity.TObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import taurus.client.TaurusClient;

class MainServerTest {
    /**
     * Does nothing when no server was started, as in the version test.
     */
    @AfterEach
    void stop() {
        Fixture.stopServer();
    }

    @Test
    void startCopiesFreeRobotsToRedisAndRegistersHandlersMatchersAndListeners() throws Exception {
        Fixture.reset(3001, 3002);
        // Start 1 marks 3003 as in use, so it must not be copied to db2.
        Fixture.addRobot(3003, 1);
        Fixture.startServer();

        try (Jedis db2 = Fixture.redis(2)) {
            // Portrait is expected as an empty string even though addRobot writes none.
            assertEquals(Map.of("acc", "robot3001", "nick", "Robot 3001", "portrait", "", "password", "pw3001"),
                    db2.hgetAll("{robot}:3001"));
            assertEquals("robot3002", db2.hget("{robot}:3002", "acc"));
            assertTrue(db2.hgetAll("{robot}:3003").isEmpty(), "a robot in use is not copied");
            assertEquals(Map.of("start", "0", "pid", "66"), db2.hgetAll("{grobot}:101666"));
        }
        String log = Fixture.log();
        // Each entry is a gameId and the handler name that its start log line must show.
        for (String handler : new String[] {"10, handler=CSMJ", "22, handler=HZMJ", "108, handler=ZZMJ", "66, handler=Poker"}) {
            assertTrue(log.contains("添加游戏处理器: gameId=" + handler), handler);
        }
        assertTrue(log.contains("已初始化 4 个游戏房间匹配器"));
        assertTrue(log.contains("两个监听线程都已成功启动"));
    }

    @Test
    void stopReleasesSeatedRobotsAndResetsEveryRobotAccount() throws Exception {
        Fixture.reset(3011);
        Fixture.startServer();
        // Group 111's waiting room, held by 3019, stops room creation, so only room:1111 gets a
        // robot: 3011, on 6311, which takes leftover from 1 to 0.
        Fixture.groupWithWaitingRoom(111, 10, 1, 1, 3019);
        Fixture.room("room:1111", 10, 111, 0, 2, "[1001]");
        Fixture.awaitReady(6311, 3011);
        assertEquals(0, Fixture.leftover(111, 10));

        Fixture.stopServer();

        // Only Fixture ever set 3019 to start 1, yet stop must reset it too, and it must give
        // 3011's slot back to its group.
        assertEquals(0, Fixture.start(3011));
        assertEquals(0, Fixture.start(3019), "every robot account goes back to start 0");
        assertEquals(1, Fixture.leftover(111, 10), "the mahjong robot is given back to its group");
        Fixture.await("the listener threads end", 5, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("RedisRoomListener-")));
    }

    @Test
    void networkEventsAreStillHandledAfterAReplyCallbackFails() throws Exception {
        Fixture.reset();
        Fixture.startServer();
        TaurusClient client = new TaurusClient("127.0.0.1:6311", "game", TaurusClient.ConnectionProtocol.Tcp);
        client.connect();
        Fixture.await("connected", 5, client::isConnected);
        AtomicReference<Thread> failedOn = new AtomicReference<>();
        client.send("init_connection", new TObject(), reply -> {
            failedOn.set(Thread.currentThread());
            throw new IllegalStateException("a reply the callback can't take");
        });
        CompletableFuture<Integer> next = new CompletableFuture<>();
        client.send("init_connection", new TObject(), reply -> next.complete(reply.returnCode));

        // The second reply still arriving shows that the throw blocked no later event. join then
        // waits up to 500 ms for the failed thread to end, and it must not end.
        assertEquals(0, next.get(5, TimeUnit.SECONDS));
        failedOn.get().join(500);
        assertTrue(failedOn.get().isAlive(), "the event thread goes on");
        client.killConnection();
    }

    @Test
    void readVersionReadsForceVerAndThrowsWithoutIt() {
        MainServer idle = new MainServer();
        try (Jedis db1 = Fixture.redis(1)) {
            db1.hset("web_config", "force_ver", "7");
            assertEquals(7, idle.readVersion());
            db1.hdel("web_config", "force_ver");
            // With force_ver removed, no default is used and the read must throw.
            assertThrows(NumberFormatException.class, idle::readVersion);
        } finally {
            // onStop runs on an instance that was never started, and it must not throw.
            idle.onStop();
        }
    }
}
