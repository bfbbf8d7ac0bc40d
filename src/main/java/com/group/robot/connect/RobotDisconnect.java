/*
 * Tears down one robot's session at a time: the robot id is marked in a concurrent set so that
 * overlapping calls for the same id return early. It then asks the game handler for the robot's
 * current play to disconnect it, drops it from the manager's connected list, lowers the play's
 * robot count, adds one to the Redis leftover_robot field and resets the account row. The Redis
 * and database helpers catch and log their own exceptions, so a failure in one store does not stop
 * the other.
 */
package com.group.robot.connect;

import com.group.robot.RobotManager;
import com.group.robot.RobotManagerInterface;
import com.group.robot.info.RobotInfo;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

public class RobotDisconnect {
    private final Logger log = Logger.getLogger(RobotDisconnect.class);

    // 记录正在断开连接的机器人，防止重复操作
    private final Set<Integer> disconnectingRobots = ConcurrentHashMap.newKeySet();

    // 用于同步的锁对象
    private final Object lock = new Object();

    private final RobotManager robotManager;

    public RobotDisconnect(RobotManager robotManager) {
        this.robotManager = robotManager;
    }

    /**
     * 统一断开机器人连接，完成清理和统计操作
     * @param robotId 机器人ID
     * @param groupId 群组ID
     * @param gameId 玩法ID
     * @param roomId 房间ID
     */
    public void disconnectRobot(int robotId, int groupId, int gameId, String roomId) {
        // 防止重复处理
        if (disconnectingRobots.contains(robotId)) {
            log.debug("机器人 {} 已经在断开连接过程中，跳过重复操作", robotId);
            return;
        }
        
        // The unsynchronized check above can let two callers for the same id through together;
        // re-checking and adding inside the lock lets only one of them continue.
        synchronized (lock) {
            // 双重检查
            if (disconnectingRobots.contains(robotId)) {
                return;
            }
            disconnectingRobots.add(robotId);
        }
        
        // The marker is added before this try, and the finally block removes it, so a later
        // disconnect for the same robot can run even after an exception here.
        try {
            log.info("开始断开机器人 {} 的连接（群组={}, 玩法={}, 房间={}）", 
                robotId, groupId, gameId, roomId);
            
            // 1. 从连接机器人列表中移除并通过游戏处理器断开连接
            RobotInfo robot = robotManager.getConnectedRobot(robotId);
            // When the robot is not in the connected list, the handler call and removal are
            // skipped, but the count, Redis and database steps still run with the passed ids.
            if (robot != null) {
                // 获取机器人当前玩法的游戏处理器
                RobotManagerInterface handler = robotManager.getGameHandler(robot.getCurrentWanfaId());
                // The handler is looked up by the robot's own current play id, not by the gameId
                // argument.
                if (handler != null) {
                    // 通过游戏处理器断开连接
                    handler.disconnectRobot(robot);
                    log.debug("游戏处理器已断开机器人 {} 连接", robotId);
                }
                // 从管理器中移除
                robotManager.removeConnectedRobot(robotId);
                log.debug("从连接列表中移除机器人 {}", robotId);
            }

            // 2. 减少该玩法的机器人使用数
            if (gameId > 0) {
                robotManager.decreaseRobotCount(gameId);
                log.debug("减少玩法 {} 的机器人使用数，机器人ID={}", gameId, robotId);
            }

            // 3. 更新Redis统计（leftover_robot）
            if (groupId > 0 && gameId > 0) {
                updateRedisLeftoverRobot(groupId, gameId, robotId);
            }

            // 4. 更新数据库机器人状态
            updateDatabaseStatus(robotId);

            log.info("机器人 {} 断开连接流程完成", robotId);

        } catch (Exception e) {
            log.error("统一断开机器人 {} 连接时发生异常", robotId, e);
        } finally {
            // 清理标记
            disconnectingRobots.remove(robotId);
        }
    }

    /**
     * 更新Redis中的leftover_robot统计值
     * @param groupId 群组ID
     * @param gameId 玩法ID
     * @param robotId 机器人ID
     */
    private void updateRedisLeftoverRobot(int groupId, int gameId, int robotId) {
        try (Jedis jedis = Redis.use("group1_db11").getJedis()) {
            // For example, groupId 12 and gameId 5 give the hash key g{12}:play:5, whose
            // leftover_robot field goes up by 1.
            String playKey = "g{" + groupId + "}:play:" + gameId;
            jedis.hincrBy(playKey, "leftover_robot", 1);
            log.debug("更新Redis leftover_robot，群组={}, 玩法={}, 机器人={}", groupId, gameId, robotId);
        } catch (Exception e) {
            log.error("更新Redis leftover_robot时异常，群组={}, 玩法={}", groupId, gameId, e);
        }
    }

    /**
     * 更新数据库机器人状态
     * @param robotId 机器人ID
     */
    private void updateDatabaseStatus(int robotId) {
        try {
            // Both values are ints formatted with %d, and the account row for this id gets start
            // set to 0.
            String sql = String.format("UPDATE `account` SET start = %d WHERE id = %d", 0, robotId);
            DataBase.use().executeUpdate(sql);
            log.debug("数据库已更新机器人 {} 状态为可用", robotId);
        } catch (Exception e) {
            log.error("更新机器人 {} 数据库状态失败", robotId, e);
        }
    }
}
