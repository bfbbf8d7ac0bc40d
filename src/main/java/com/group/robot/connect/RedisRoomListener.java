/*
 * Watches Redis keyspace notifications for room hashes in database 0 and play-config hashes in
 * database 11, and keeps robots placed in two-seat rooms. Two daemon threads each block in a
 * pattern subscription, and both feed onMessage, which hands the event to a four-thread pool whose
 * tasks open their own connections to both databases. A room event disconnects a robot from an
 * ended room, or connects one free robot to a room with an open seat when the play's robot limits
 * allow. Both event kinds then check whether a waiting room with players still exists, and if none
 * does, request a new room over a short-lived TCP client and connect a robot to it. stopListening
 * unsubscribes both listeners, which ends the threads, then drains the pool.
 */
package com.group.robot.connect;

import com.group.robot.RobotManager;
import com.group.robot.info.RobotInfo;
import com.group.robot.info.RoomInfo;
import com.group.robot.matcher.GameRoomMatcherInterface;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Redis房间监听器
 * 监听Redis中房间的变化（包括新建和修改），自动匹配一个机器人连接人数不足的房间
 */
public class RedisRoomListener extends JedisPubSub
{

    private static final Logger log = LoggerFactory.getLogger(RedisRoomListener.class);

    /**
     * Supplies the per-play matchers, robot usage counts, free robots, and the connect and
     * disconnect operations that every decision here relies on.
     */
    private final RobotManager robotManager;
    private final ExecutorService executorService;
    // db11的订阅单独一个对象，停止时两个连接都能退订
    private final JedisPubSub playListener = new JedisPubSub()
    {
        // Sends database 11 notifications to the outer onPMessage, so both subscriptions share one
        // dispatch path in onMessage.
        @Override
        public void onPMessage(String pattern, String channel, String message)
        {
            RedisRoomListener.this.onPMessage(pattern, channel, message);
        }
    };

    /**
     * The pool has four threads, so at most four events are processed at once; further events
     * queue in submission order.
     */
    public RedisRoomListener(RobotManager robotManager)
    {
        this.robotManager = robotManager;
        this.executorService = Executors.newFixedThreadPool(4); // 4个线程处理消息
    }

    /**
     * 开始监听Redis房间变化
     */
    public void startListening()
    {
        // 在独立线程中运行Redis监听器
        Thread db0ListenerThread = new Thread(() -> {
            // psubscribe blocks this thread until punsubscribe is called in stopListening or the
            // connection fails; only then does the finally block run.
            Jedis roomDb = Redis.use().getJedis();
            try
            {
                log.info("开始监听db0的房间键空间变化...");
                // 订阅房间键新建或修改事件
                roomDb.psubscribe(this, "__keyspace@0__:room:*");
            }
            catch (Exception e)
            {
                log.error("监听db0房间变化时发生错误", e);
            }
            finally
            {
                // Once psubscribe returns or throws, the thread ends and db0 notifications stop
                // being received; nothing subscribes again.
                if (roomDb != null)
                {
                    roomDb.close();
                }
            }
        });

        // Daemon threads do not keep the JVM running while they sit blocked in psubscribe.
        db0ListenerThread.setDaemon(true); // 设置为守护线程
        db0ListenerThread.setName("RedisRoomListener-db0");
        db0ListenerThread.start();

        // 为db11配置监听器
        Thread db11ListenerThread = new Thread(() -> {
            // Uses the separately named pool for database 11, which holds the group play-config
            // hashes.
            Jedis playDb = Redis.use("group1_db11").getJedis();
            try
            {
                log.info("开始监听db11的玩法配置变化...");
                // 订阅群组玩法配置键新建或修改事件
                playDb.psubscribe(playListener, "__keyspace@11__:g{*}:play:*");
            }
            catch (Exception e)
            {
                log.error("监听db11玩法配置变化时发生错误", e);
            }
            finally
            {
                if (playDb != null)
                {
                    playDb.close();
                }
            }
        });

        db11ListenerThread.setDaemon(true); // 设置为守护线程
        db11ListenerThread.setName("RedisRoomListener-db11");
        db11ListenerThread.start();

        log.info("Redis房间监听器已启动，正在监听db0的房间变化和db11的玩法配置变化");

        // 等待线程启动完成
        try
        {
            // isAlive only shows that the threads have not exited, not that the subscriptions are
            // active; if either thread has died, nothing is logged or printed.
            Thread.sleep(1000); // 给线程启动的时间
            if (db0ListenerThread.isAlive() && db11ListenerThread.isAlive())
            {
                log.info("两个监听线程都已成功启动");
                System.out.println("Redis房间监听器已启动，正在监听db0的房间变化和db11的玩法配置变化");
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pattern subscriptions deliver here; the matched pattern is dropped and only the channel is
     * used for dispatch.
     */
    @Override
    public void onPMessage(String pattern, String channel, String message)
    {
        onMessage(channel, message);
    }

    @Override
    public void onMessage(String channel, String message)
    {
        // db11的频道带键空间前缀，去掉后为 g{101}:play:130330
        if (channel.startsWith("__keyspace@11__:"))
        {
            channel = channel.substring("__keyspace@11__:".length());
        }
        log.debug("收到Redis频道消息: channel={}, message={}", channel, message);

        System.out.println("收到Redis频道消息: channel=" + channel + ", message=" + message);

        // 检查是否是db0的房间变化消息
        if (channel.startsWith("__keyspace@0__:room:"))
        {
            handleRoomEvent(channel, message);
        }
        // 检查是否是db11的群组玩法配置变化消息
        else if (channel.startsWith("g{") && channel.contains("}:play:"))
        {
            handleGroupPlayChange(channel, message);
        }
    }

    /**
     * 处理房间相关事件
     */
    private void handleRoomEvent(String channel, String message)
    {
        // Each event runs as an independent task, so two events for the same room may be handled
        // at the same time on different pool threads.
        executorService.submit(() -> {
            // Both connections are returned when the task ends, even when an exception aborts it.
            try (Jedis roomDb = Redis.use().getJedis();
                    Jedis playDb = Redis.use("group1_db11").getJedis())
            {
                // For example, "__keyspace@0__:room:888" yields "room:888", the hash key read
                // below.
                String roomId = getRedisChannelRoomId(channel);
                // 获取房间信息
                int wanfaId = Integer.parseInt(roomDb.hget(roomId, "game"));
                int groupId = Integer.parseInt(roomDb.hget(roomId, "group"));
                int status = Integer.parseInt(roomDb.hget(roomId, "status"));
                int maxPlayers = Integer.parseInt(roomDb.hget(roomId, "maxPlayers"));

                // 只处理2人房
                if (maxPlayers != 2)
                {
                    return;
                }
                // 检查房间是否结束 status=2或者3
                if (status == 2 || status == 3)
                {
                    String playersStr = roomDb.hget(roomId, "players");
                    if (playersStr != null && !playersStr.equals("[]"))
                    {
                        // 房间结束，检查是否还有机器人在里面，有就断开
                        restoreLeftoverRobotOnRoomEnd(roomId, groupId, wanfaId, playersStr, playDb);
                        // 检查是否需要创建新房间
                        checkCreateRobotRoomTCP(wanfaId, groupId, roomDb, playDb);
                        return;
                    }
                }

                // 获取玩法配置
                String playKey = "g{" + groupId + "}:play:" + wanfaId;
                // 检查群组此玩法的机器人上限
                int shangxianRobot = Integer.parseInt(playDb.hget(playKey, "shangxian_robot"));
                if (shangxianRobot <= 0)
                {
                    log.debug("玩法ID {} 没有配置机器人上限或上限为0 跳过处理", wanfaId);
                    // 检查是否需要创建新房间
                    checkCreateRobotRoomTCP(wanfaId, groupId, roomDb, playDb);
                    return;
                }

                // 检查房间当前人数
                String playersStr = roomDb.hget(roomId, "players");
                int currentPlayers = 0;
                if (playersStr != null && !playersStr.equals("[]"))
                {
                    // 移除首尾的方括号
                    String playersClean = playersStr.substring(1, playersStr.length() - 1);
                    if (!playersClean.isEmpty())
                    {
                        String[] playerIds = playersClean.split(",");
                        currentPlayers = playerIds.length;
                    }
                }

                // 检查房间是否已经有机器人
                boolean hasRobot = hasRobotInRoom(roomId, roomDb);

                // 如果房间没有机器人且还有剩余名额，且玩法配置了机器人
                GameRoomMatcherInterface matcher = robotManager.getGameRoomMatcher(wanfaId);
                // A robot is placed only when a matcher exists for this play, the room has no
                // robot, and a seat is free.
                if (matcher != null && !hasRobot &&
                        currentPlayers < maxPlayers)
                {
                    log.info("触发玩法ID {} 的房间匹配", wanfaId);
                    // db11的剩余机器人
                    int leftoverRobot = Integer.parseInt(playDb.hget(playKey,
                            "leftover_robot"));
                    // 还有剩余机器人
                    if (leftoverRobot > 0)
                    {
                        // 获取当前玩法正在使用的机器人数量
                        int currentUsage = robotManager.getRobotUsageCount(wanfaId);
                        // 检查是否超过配置上限
                        if (currentUsage < shangxianRobot)
                        {
                            // 获取1个可用机器人
                            List<RobotInfo> availableRobots = robotManager.getAvailableRobots(1);
                            // An empty list means no robot is free, and the room is left
                            // unchanged.
                            if (!availableRobots.isEmpty())
                            {
                                RobotInfo robot = availableRobots.get(0);
                                // 构建房间信息
                                RoomInfo roomInfo = new RoomInfo();
                                // The room data comes from the hash already read; game is set to
                                // the play id as text.
                                roomInfo.setRoomId(roomId);
                                roomInfo.setWanfaId(wanfaId);
                                roomInfo.setGroupId(groupId);
                                roomInfo.setCurrentPlayers(currentPlayers);
                                roomInfo.setMaxPlayers(maxPlayers);
                                roomInfo.setGame(String.valueOf(wanfaId));

                                // 连接机器人到房间
                                robotManager.connectRobotToRoom(robot, roomInfo);
                            }
                        }
                    }
                }
                else
                {
                    // Also reached when no matcher is registered for this play.
                    log.debug("玩法ID {} 房间已有机器人或房间已满", wanfaId);
                }
                // 检查是否需要创建新房间
                checkCreateRobotRoomTCP(wanfaId, groupId, roomDb, playDb);
            }
            catch (Exception e)
            {
                log.error("处理房间变化事件时发生错误", e);
            }
        });
    }

    /**
     * 处理群组玩法配置变化事件
     */
    private void handleGroupPlayChange(String channel, String message)
    {
        // Config events share the room-event pool, so they queue behind room events when all four
        // threads are busy.
        executorService.submit(() -> {
            try (Jedis roomDb = Redis.use().getJedis();
                    Jedis playDb = Redis.use("group1_db11").getJedis())
            {
                log.info("监听到群组玩法配置变化: {}", channel);
                // 从频道名中提取groupId和wanfaId
                // 格式: g{101}:play:130330
                int braceIndex = channel.indexOf('}');
                // Requires at least one character between "g{" and "}". For "g{101}:play:130330",
                // braceIndex is 5, groupIdStr is "101", remaining is ":play:130330" and wanfaIdStr
                // is "130330".
                if (braceIndex > 1)
                {
                    String groupIdStr = channel.substring(2, braceIndex); // 跳过'g{'
                    String remaining = channel.substring(braceIndex + 1); // 跳过'}'
                    // The length check ensures a non-empty play id after ":play:"; a non-numeric
                    // id makes parseInt throw, and the error is logged by the catch below.
                    if (remaining.startsWith(":play:") && remaining.length() > 6)
                    { // ":play:"长度为6
                        String wanfaIdStr = remaining.substring(6); // 跳过':play:'

                        int groupId = Integer.parseInt(groupIdStr);
                        int wanfaId = Integer.parseInt(wanfaIdStr);
                        // A config change triggers only the creation check, never matching into
                        // existing rooms.
                        checkCreateRobotRoomTCP(wanfaId, groupId, roomDb, playDb);
                    }
                }

            }
            catch (Exception e)
            {
                log.error("处理群组玩法配置变化时发生错误", e);
            }
        });
    }

    /**
     * 从Redis频道名中提取房间ID
     */
    private String getRedisChannelRoomId(String channel)
    {
        // 频道名格式: __keyspace@0__:room:房间号
        if (channel.startsWith("__keyspace@0__:room:"))
        {
            // For example, "__keyspace@0__:room:888" returns "room:888"; any other channel returns
            // null.
            return "room:" + channel.substring("__keyspace@0__:room:".length());
        }
        return null;
    }

    /**
     * punsubscribe on both listeners makes the blocked psubscribe calls return, so both listener
     * threads close their connections and end. Shutdown of the pool can then wait up to 60 seconds
     * twice.
     */
    public void stopListening()
    {
        try
        {
            this.punsubscribe();
            playListener.punsubscribe();
            // 优雅地关闭线程池
            executorService.shutdown();
            try
            {
                // 等待最多60秒让现有任务完成
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS))
                {
                    // 强制关闭所有正在执行的任务
                    executorService.shutdownNow();
                    // 等待任务响应中断
                    if (!executorService.awaitTermination(60, TimeUnit.SECONDS))
                    {
                        log.error("线程池未能正常关闭");
                    }
                }
            }
            catch (InterruptedException e)
            {
                // 重新中断当前线程
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
            log.info("Redis房间监听器已停止");
        }
        catch (Exception e)
        {
            log.error("停止Redis房间监听器时发生错误", e);
        }
    }

    /**
     * True when findRobotInPlayerList finds a robot account in the room's players field; a missing
     * field gives false.
     */
    private boolean hasRobotInRoom(String roomId, Jedis roomDb)
    {
        return findRobotInPlayerList(roomDb.hget(roomId, "players")) != null;
    }

    // Helper method to find the first robot account in a player list
    public static Integer findRobotInPlayerList(String playersStr)
    {
        if (playersStr == null || playersStr.equals("[]"))
        {
            return null;
        }

        // Remove the brackets and split by comma
        String playersClean = playersStr.substring(1, playersStr.length() - 1);
        String[] playerIds = playersClean.split(",");

        for (String playerIdStr : playerIds)
        {
            try
            {
                int playerId = Integer.parseInt(playerIdStr.trim());

                // Check if this player is a robot account
                String checkSql = String.format("SELECT jiqiren FROM `account` WHERE id = %d", playerId);
                // One query per player, so the cost grows with the length of the list.
                ITArray checkArray = DataBase.use().executeQueryByTArray(checkSql);

                if (checkArray.size() > 0)
                {
                    ITObject checkObj = checkArray.getTObject(0);
                    int jiqiren = checkObj.getInt("jiqiren");

                    // If jiqiren = 9998, this is a robot
                    if (jiqiren == 9998)
                    {
                        return playerId;
                    }
                }
            }
            catch (Exception e)
            {
                log.warn("检查玩家是否为机器人时发生错误: {}", playerIdStr, e);
            }
        }

        return null;
    }

    /**
     * Creates a room only when the play still has leftover robots, usage is under the limit, and
     * no waiting two-seat room with players exists for this group and play. Every failure is
     * caught and logged here, so callers continue.
     */
    private void checkCreateRobotRoomTCP(int wanfaId, int groupId, Jedis roomDb, Jedis playDb)
    {

        try
        {
            String playKey = "g{" + groupId + "}:play:" + wanfaId;
            // 获取配置的剩余机器人数和机器人上限
            String leftoverRobotValue = playDb.hget(playKey, "leftover_robot");
            String shangxianRobotValue = playDb.hget(playKey, "shangxian_robot");

            // Missing config fields end the check quietly, unlike handleRoomEvent, where a missing
            // field throws.
            if (leftoverRobotValue == null || shangxianRobotValue == null)
            {
                return;
            }

            int leftoverRobot = Integer.parseInt(leftoverRobotValue);
            int shangxianRobot = Integer.parseInt(shangxianRobotValue);

            // 获取当前玩法正在使用的机器人数量
            int currentUsage = robotManager.getRobotUsageCount(wanfaId);
            // 如果还有剩余机器人名额且未达到上限，则检查房间状态
            if (leftoverRobot > 0 && currentUsage < shangxianRobot)
            {
                // 检查是否已有空闲房间，如果没有则需要创建新房间
                Set<String> roomIds = roomDb.keys("room:*");
                int validRoomCount = 0;
                for (String roomId : roomIds)
                {
                    String groupValue = roomDb.hget(roomId, "group");
                    String gameValue = roomDb.hget(roomId, "game");
                    // Rooms without group or game fields are ignored.
                    if (groupValue != null && gameValue != null)
                    {
                        int roomGroup = Integer.parseInt(groupValue);
                        int roomWanfa = Integer.parseInt(gameValue);

                        if (roomGroup == groupId && roomWanfa == wanfaId)
                        {
                            // 检查房间是否已开赛
                            int status = Integer.parseInt(roomDb.hget(roomId, "status"));
                            int maxPlayers = Integer.parseInt(roomDb.hget(roomId, "maxPlayers"));
                            if (maxPlayers != 2)
                            {
                                continue;
                            }
                            // Counts waiting rooms: same group and pattern, two seats, status
                            // below 2, at least one player and a free seat. Empty rooms, and
                            // rooms without a players field, are skipped, so they never stop a
                            // new room from being created.
                            if (status < 2)
                            { // 未开赛
                                // 检查房间人数
                                String playersStr = roomDb.hget(roomId, "players");
                                if (playersStr == null || playersStr.equals("[]"))
                                {
                                    continue;
                                }
                                String playersClean = playersStr.substring(1, playersStr.length() - 1);
                                int currentPlayers = 0;
                                if (!playersClean.isEmpty())
                                {
                                    String[] playerIds = playersClean.split(",");
                                    currentPlayers = playerIds.length;
                                }
                                // 如果房间还未满人
                                if (currentPlayers < maxPlayers)
                                {
                                    validRoomCount++;
                                }
                            }
                        }
                    }
                }

                // 如果没有有效的空闲房间，则创建新房间
                if (validRoomCount == 0)
                {
                    log.info("检测到群组 {} 和玩法ID {} 没有有效房间，通过TCP创建房间: 剩余机器人={}, 当前使用={}, 上限={}",
                            groupId, wanfaId, leftoverRobot, currentUsage, shangxianRobot);
                    createRoomForWanfaTCP(groupId, wanfaId, playDb);
                }
            }
        }
        catch (Exception e)
        {
            log.error("检查是否需要通过TCP创建房间时发生错误", e);
        }
    }

    /**
     * 通过TCP创建房间（只放机器人，不填满玩家）
     */
    private void createRoomForWanfaTCP(int groupId, int wanfaId, Jedis playDb)
    {
        try
        {
            String playKey = "g{" + groupId + "}:play:" + wanfaId;
            String shangxianRobotValue = playDb.hget(playKey, "shangxian_robot");
            if (shangxianRobotValue == null)
            {
                return;
            }
            int shangxianRobot = Integer.parseInt(shangxianRobotValue);

            // Only zero returns here; a negative limit fails the usage comparison below and logs
            // the warning instead.
            if (shangxianRobot == 0)
            {
                return;
            }
            // 获取当前玩法正在使用的机器人数量
            int currentUsage = robotManager.getRobotUsageCount(wanfaId);
            // 检查是否超过配置上限
            if (currentUsage < shangxianRobot)
            {
                // 使用TCP客户端创建房间（只放机器人）
                RobotMgrTcpClient tcpClient = new RobotMgrTcpClient("127.0.0.1", 8701);
                try
                {
                    // 获取1个可用机器人（只需要1个用于创建房间）
                    List<RobotInfo> availableRobots = robotManager.getAvailableRobots(1);
                    if (!availableRobots.isEmpty())
                    {
                        RobotInfo robot = availableRobots.get(0);
                        // 确保TCP客户端已连接
                        int attempts = 0;
                        // Polls up to 10 times at 100 ms, about one second in all, then sends the
                        // request even if the client is still not connected.
                        while (!tcpClient.isConnected() && attempts < 10)
                        {
                            Thread.sleep(100);
                            attempts++;
                        }
                        // 发送创建房间请求并等待响应
                        CompletableFuture<RoomInfo> future = tcpClient.sendCreateRoomForRobot(groupId, wanfaId,
                                robot.getRobotId());
                        // 等待响应
                        RoomInfo roomInfo = future.get();
                        if (roomInfo != null)
                        {
                            log.info("收到创建房间{}响应:", roomInfo.getRoomId());
                            // 机器人连接到房间
                            robotManager.connectRobotToRoom(robot, roomInfo);
                            log.info("成功为玩法ID {} 的房间 {} 添加机器人 {}",
                                    wanfaId, roomInfo.getRoomId(), robot.getRobotId());
                        }
                    }
                }
                finally
                {
                    // 每次请求后关闭连接和它的事件线程
                    tcpClient.close();
                }
            }
            else
            {
                log.warn("玩法ID {} 已达到机器人使用上限: 当前={}, 上限={}",
                        wanfaId, currentUsage, shangxianRobot);
            }
        }
        catch (Exception e)
        {
            log.error("通过TCP为群组 {} 和玩法ID {} 创建房间时发生错误",
                    groupId, wanfaId, e);
        }
    }

    /**
     * Does nothing unless the ended room's player list contains a robot account. Otherwise it
     * hands the first robot found, with the group, play and room ids, to the manager's disconnect
     * operation.
     */
    private void restoreLeftoverRobotOnRoomEnd(String roomId, int groupId, int wanfaId, String playersStr, Jedis playDb)
    {

        Integer robotId = findRobotInPlayerList(playersStr);
        if (robotId != null)
        {
            // 使用统一的机器人断开服务
            log.info("房间 {} 结束，检测到机器人 {}，调用统一断开服务", roomId, robotId);
            robotManager.safeDisconnectRobot(robotId, groupId, wanfaId, roomId);
        }
    }
}
