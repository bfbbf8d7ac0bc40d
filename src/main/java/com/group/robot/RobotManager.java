/*
 * Puts robot accounts into game rooms and tracks them while they play. The constructor registers
 * per-game handlers and room matchers keyed by wanfa id, starts a Redis room listener and a
 * 30-second cleanup task, and publishes itself through a static reference. connectRobotToRoom
 * lowers the Redis leftover_robot count and raises an in-memory usage count before asking the
 * handler to connect, and undoes both if the handler throws. getAvailableRobots reserves accounts
 * by setting start to 1 in the database, and shutdown resets every robot account to start 0.
 * Disconnects go through RobotDisconnect via safeDisconnectRobot.
 */
package com.group.robot;

import com.group.robot.connect.RedisRoomListener;
import com.group.robot.connect.RobotDisconnect;
import com.group.robot.handler.CSMJRobotHandler;
import com.group.robot.handler.HZMJRobotHandler;
import com.group.robot.handler.PokerRobotHandler;
import com.group.robot.handler.ZZMJRobotHandler;
import com.group.robot.info.RobotInfo;
import com.group.robot.info.RoomInfo;
import com.group.robot.matcher.GameRoomMatcherInterface;
import com.group.robot.matcher.majiang.CSMJRoomMatcher;
import com.group.robot.matcher.majiang.HZMJRoomMatcher;
import com.group.robot.matcher.majiang.ZZMJRoomMatcher;
import com.group.robot.matcher.poker.PokerRoomMatcher;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class RobotManager {
	static private final Logger log = LoggerFactory.getLogger(RobotManager.class);

	// 游戏类型对应的处理器映射
	private final Map<Integer, RobotManagerInterface> gameHandlers = new ConcurrentHashMap<>();
	
	// 已连接的机器人映射
	private final Map<Integer, RobotInfo> connectedRobots = new ConcurrentHashMap<>();
	
	// 游戏玩法ID与房间匹配器的映射
	private final Map<Integer, GameRoomMatcherInterface> gameRoomMatchers = new ConcurrentHashMap<>();
	
	// Redis监听器
	private RedisRoomListener redisRoomListener;
	
	/**
	 * In-memory count of robots in use per wanfa id; raised on join, lowered on rollback and never
	 * taken below zero by decreaseRobotCount.
	 */
	private final Map<Integer,Integer> robotUsageCount = new ConcurrentHashMap<>();
	
	/**
	 * Static handle returned by getRobotManager; null until a RobotManager is constructed, then
	 * the most recently constructed one.
	 */
	static private RobotManager robotManager = null;
	
	// 定时任务执行器
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	
	// 机器人断开连接处理器
	private final RobotDisconnect robotDisconnect;
	
	public RobotManager(){
		robotDisconnect = new RobotDisconnect(this);
		// Assigned before the initialisation steps, so getRobotManager already returns this
		// instance while matchers and the listener are being constructed. Handlers are registered
		// before the listener starts, so the listener's log reports the full handler count.
		robotManager = this;
		// 初始化游戏处理器
		initializeGameHandlers();
		
		// 初始化房间匹配器映射
		initializeGameRoomMatchers();
		
		// 初始化Redis监听器
		initializeRedisListener();
		
		// 启动定时清理任务
		startCleanupTask();
	}	
	
	/**
	 * 初始化游戏处理器
	 * 注册所有支持的游戏类型及其对应的处理器
	 */
	private void initializeGameHandlers() {
		// 各种游戏处理器实现在com.group.robot.handler包下
        addGameHandler(10, new CSMJRobotHandler());
        // Each id maps to one handler; registering the same id again replaces the earlier handler.
        addGameHandler(22, new HZMJRobotHandler());
		addGameHandler(108, new ZZMJRobotHandler());
		addGameHandler(66, new PokerRobotHandler());


		log.info("已初始化 {} 个游戏处理器", gameHandlers.size());
	}
	
	/**
	 * 添加游戏处理器
	 * @param gameId 游戏ID
	 * @param handler 对应的处理器
	 */
	public void addGameHandler(int gameId, RobotManagerInterface handler) {
		gameHandlers.put(gameId, handler);
		log.info("添加游戏处理器: gameId={}, handler={}", gameId, handler.getClass().getSimpleName());
	}
	
	/**
	 * 获取游戏处理器
	 * @param gameId 游戏ID
	 * @return 处理器实例，null表示未找到
	 */
	public RobotManagerInterface getGameHandler(int gameId) {
		// Returns null for an unregistered id; connectRobotToRoom then logs a warning and returns
		// without touching any counts.
		return gameHandlers.get(gameId);
	}
	
	/**
	 * 初始化Redis监听器
	 * 启动房间状态变化监听
	 */
	private void initializeRedisListener() {
		redisRoomListener = new RedisRoomListener(this);
		redisRoomListener.startListening();
		log.info("房间监控已启动 - 实时监听模式，支持 {} 种游戏类型", gameHandlers.size());
	}
	
	/**
	 * 初始化游戏房间匹配器映射
	 * 为每种游戏玩法ID配置对应的匹配器
	 */
	private void initializeGameRoomMatchers() {
		// CSMJ麻将(玩法ID=10)
		gameRoomMatchers.put(10, new CSMJRoomMatcher(this));

		// HZMJ麻将(玩法ID=22)
		gameRoomMatchers.put(22, new HZMJRoomMatcher(this));
		
		// ZZMJ麻将(玩法ID=108)
		gameRoomMatchers.put(108, new ZZMJRoomMatcher(this));

		// 扑克(同一匹配器支持多个玩法ID)
		PokerRoomMatcher pokerMatcher = new PokerRoomMatcher(this);
		// One poker matcher instance is shared by all its wanfa ids; a put with an id already used
		// by an earlier matcher replaces that matcher.
		for (Integer gameId : pokerMatcher.getSupportedWanfaIds()) {
			gameRoomMatchers.put(gameId, pokerMatcher);
		}

		// The size counts wanfa ids, not distinct matchers, since the poker matcher occupies
		// several entries.
		log.info("已初始化 {} 个游戏房间匹配器", gameRoomMatchers.size());
	}
	
	/**
	 * 启动定时清理任务
	 * 定期检查并清理不活跃的机器人连接
	 */
	private void startCleanupTask() {
		// 每 30 秒执行一次清理任务
		scheduler.scheduleAtFixedRate(this::cleanupInactiveRobots, 30, 30, TimeUnit.SECONDS);
		log.info("定时清理任务已启动");
	}
	
	/**
	 * 清理不活跃的机器人连接
	 * 检查机器人是否在房间内，如果不在房间内则强制下线
	 */
	private void cleanupInactiveRobots() {
		log.debug("开始清理不活跃的机器人连接...");
		
		// Iterates a snapshot, so robots removed from connectedRobots by disconnectRobot during
		// this pass do not affect the loop.
		for (RobotInfo robot : new ArrayList<>(connectedRobots.values())) {
			// One Redis connection per robot, closed after each check; any exception, including a
			// non-numeric status or player id, is logged and the loop moves to the next robot.
			try (Jedis jedis = Redis.use().getJedis()) {
				// 检查机器人是否在房间内
				String roomKey = robot.getCurrentRoomId();
				// Robots with no current room are skipped and stay connected.
				if (roomKey != null) {
					// 检查房间状态
					String status =  jedis.hget(roomKey,"status");
					if (status != null) {
						int roomStatus = Integer.parseInt(status);
						// 如果房间已结束(状态为2或3)，断开连接
						if (roomStatus == 2 || roomStatus == 3) {
							log.info("房间 {} 已结束，断开机器人 {} 连接", roomKey, robot.getRobotId());
							disconnectRobot(robot);
						}
					}
					
					// 检查机器人是否仍在房间的玩家列表中
					String players =  jedis.hget(roomKey,"players");
					// The players field is a bracketed comma list: "[101, 205]" becomes "101,
					// 205", splits into "101" and " 205", and trims to 101 and 205; a robot with
					// id 300 is not found and is disconnected.
					if (players != null && !players.equals("[]")) {
						// 简单检查：如果玩家列表不包含该机器人，则断开连接
						String playersStr = players.substring(1, players.length() - 1); // 移除方括号
						String[] playerIds = playersStr.split(",");
						
						boolean robotInRoom = false;
						for (String playerIdStr : playerIds) {
							int playerId = Integer.parseInt(playerIdStr.trim());
							if (playerId == robot.getRobotId()) {
								robotInRoom = true;
								break;
							}
						}
						
						if (!robotInRoom) {
							log.info("机器人 {} 不在房间 {} 断开连接", robot.getRobotId(), roomKey);
							disconnectRobot(robot);
						}
					} else {
						// 如果玩家列表为空或不存在，也断开连接
						if (roomKey.equals(robot.getCurrentRoomId())) {
							log.info("房间 {} 玩家列表为空，断开机器人 {} 连接", roomKey, robot.getRobotId());
							disconnectRobot(robot);
						}
					}
				}
			} catch (Exception e) {
				log.error("检查机器人 {} 连接状态时发生错误", robot.getRobotId(), e);
			}
		}
		
		log.debug("清理不活跃的机器人连接完成，当前连接机器人数量: {}", connectedRobots.size());
	}
	
	/**
	 * 连接机器人到房间
	 * @param robot 要连接的机器人
	 * @param room 目标房间
	 */
	public void connectRobotToRoom(RobotInfo robot, RoomInfo room) {
		// 获取游戏处理器
		RobotManagerInterface handler = getGameHandler(room.getWanfaId());
		if (handler == null) {
			log.warn("未找到处理玩法ID {} 的处理器", room.getWanfaId());
			return;
		}
		
		// 实时更新leftover_robot字段，减少可用机器人数量
		increaseRobotUsageCount(room.getGroupId(), room.getWanfaId());
		log.info("机器人 {} 加入房间前，减少leftover_robot数量，群组={}, 玩法ID={}", robot.getRobotId(), room.getGroupId(), room.getWanfaId());
		
		// If the handler throws, the robot is marked not connected, is never added to
		// connectedRobots, and both counts are rolled back.
		try {
			// 调用游戏处理器连接机器人到房间
			handler.connectRobot(robot, room);
			
			// 记录已连接的机器人
			connectedRobots.put(robot.getRobotId(), robot);
		} catch (Exception e) {
			log.error("连接机器人到房间时发生异常", e);
			// 如果连接失败，回滚机器人使用计数和leftover_robot字段
			robot.setConnected(false);
			// 回滚leftover_robot字段的减少
			rollbackRobotCounts(room.getGroupId(), room.getWanfaId());
		}
	}
	
	/**
	 * 回滚机器人计数
	 * 当机器人连接失败时，恢复相关计数字段
	 * @param groupId 群组ID
	 * @param wanfaId 玩法ID
	 */
	private void rollbackRobotCounts(int groupId, int wanfaId) {
		// 减少内存中的机器人使用计数
		decreaseRobotCount(wanfaId);
		
		// 回滚Redis中的leftover_robot字段，增加可用机器人数量
		try (Jedis jedis = Redis.use("group1_db11").getJedis()) {
			// Same key format as increaseRobotUsageCount, e.g. group 5 and wanfa 10 give
			// "g{5}:play:10".
			String playKey = "g{" + groupId + "}:play:" + wanfaId;
			// Adding 1 cancels the -1 applied when the join was counted.
			jedis.hincrBy(playKey, "leftover_robot", 1);
			log.info("回滚机器人计数，群组={}, 玩法ID={}", groupId, wanfaId);
		} catch (Exception e) {
			log.error("回滚leftover_robot计数时发生异常", e);
		}
	}
	
	/**
	 * 断开机器人连接
	 * @param robot 要断开的机器人
	 */
	public void disconnectRobot(RobotInfo robot) {
		int robotId = robot.getRobotId();
		// Looked up from the room hash in Redis; 0 when the room has no group field or the lookup
		// fails.
		int groupId = getGroupIdFromRoomId(robot.getCurrentRoomId());
		int gameId = robot.getCurrentWanfaId();
		String roomId = robot.getCurrentRoomId();
		
		// 使用安全断开机制
		safeDisconnectRobot(robotId, groupId, gameId, roomId);
	}
	
	/**
	 * 从房间ID获取群组ID
	 * @param roomId 房间ID
	 * @return 群组ID，如果获取失败返回0
	 */
	private int getGroupIdFromRoomId(String roomId) {
		try (Jedis jedis = Redis.use().getJedis()) {
			// 尝试从Redis中获取房间信息
			String groupIdStr = jedis.hget(roomId, "group");
			if (groupIdStr != null) {
				return Integer.parseInt(groupIdStr);
			}
		} catch (Exception e) {
			log.error("获取房间 {} 的群组ID时发生异常", roomId, e);
		}
		return 0; // 返回默认值
	}
	
	/**
	 * 获取可用机器人列表
	 * @param count 需要的机器人数量
	 * @return 可用机器人列表
	 */
	public List<RobotInfo> getAvailableRobots(int count) {
		List<RobotInfo> availableRobots = new ArrayList<>();
		
		try {
			// 从数据库获取可用机器人 (jiqiren=9998 表示机器人, start=0 表示未使用)
			String sql = String.format("SELECT id,acc,nick,portrait,password FROM `account` WHERE jiqiren=9998 and start = 0 LIMIT %d", count);
			ITArray robotArray = DataBase.use().executeQueryByTArray(sql);
			
			for (int i = 0; i < robotArray.size() && i < count; i++) {
				ITObject robotObj = robotArray.getTObject(i);
				RobotInfo robot = new RobotInfo();
				robot.setRobotId(robotObj.getInt("id"));
				robot.setAccount(robotObj.getString("acc"));
				robot.setNickName(robotObj.getString("nick"));
				robot.setPortrait(robotObj.getString("portrait"));
				robot.setPassword(robotObj.getString("password"));
				robot.setOnline(false); // 初始状态为离线
				robot.setConnected(false); // 初始状态为未连接
				availableRobots.add(robot);
			}
		} catch (Exception e) {
			// A failure is only logged, so callers receive whatever robots were built before it,
			// possibly none.
			log.error("获取可用机器人列表时发生错误", e);
		}finally {
			// 找到可用机器人后，更新其状态为已使用
			if(!availableRobots.isEmpty()) {
				for(RobotInfo robot : availableRobots) {
					try {
						// 更新机器人状态为已使用 (start=1)
						String sql = String.format("UPDATE `account` SET start = %d WHERE id = %d", 1, robot.getRobotId());
						DataBase.use().executeUpdate(sql);
						log.debug("机器人 {} 状态已更新为已使用", robot.getRobotId());
					} catch (Exception e) {
						log.error("更新机器人 {} 状态失败", robot.getRobotId(), e);
					}
				}
			}
		}
		
		return availableRobots;
	}

	public GameRoomMatcherInterface getGameRoomMatcher(int wanfaId) {
		// Returns null for a wanfa id with no registered matcher.
		return gameRoomMatchers.get(wanfaId);
	}

	/**
	 * 关闭机器人管理器
	 * 停止所有机器人，重置状态，释放资源
	 */
	public void shutdown() {
		// 停止Redis监听器
		if (redisRoomListener != null) {
			redisRoomListener.stopListening();
		}
		
		// 断开所有机器人连接
		for (RobotInfo robot : connectedRobots.values()) {
			// Iterates the live ConcurrentHashMap values; its iterator tolerates removals made by
			// disconnectRobot without throwing.
			disconnectRobot(robot);
		}
		
		// 重置所有机器人状态为可用
		try {
			// Resets every robot account in the table, not only the ones this manager connected.
			String sql = "UPDATE `account` SET start = 0 WHERE jiqiren = 9998";
			DataBase.use().executeUpdate(sql);
			log.info("所有机器人状态已重置为可用");
		} catch (Exception e) {
			log.error("重置机器人状态时发生错误", e);
		}
		
		// 关闭定时任务执行器
		try {
			scheduler.shutdown();
			// Waits up to 5 seconds for running tasks to finish before forcing them to stop.
			if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
				scheduler.shutdownNow();
			}
		} catch (InterruptedException e) {
			scheduler.shutdownNow();
			// Restores the interrupt flag so the caller can still see that this thread was
			// interrupted.
			Thread.currentThread().interrupt();
		}
		
		log.info("机器人管理器已关闭，断开了 {} 个机器人连接", connectedRobots.size());
	}

	public static RobotManager getRobotManager() {
		return robotManager;
	}

	/**
	 * 记录机器人使用计数
	 * 当机器人加入房间时，增加内存计数并减少Redis中的leftover_robot字段
	 * @param groupId 群组ID
	 * @param wanfaId 玩法ID
	 */
	public void increaseRobotUsageCount(int groupId, int wanfaId) {
		// 更新内存中的计数
		robotUsageCount.put(wanfaId, robotUsageCount.getOrDefault(wanfaId, 0) + 1);
		
		// 同步减少Redis中的leftover_robot字段
		try (Jedis jedis = Redis.use("group1_db11").getJedis()) {
			String playKey = "g{" + groupId + "}:play:" + wanfaId;
			// 原子性地减少leftover_robot字段
			jedis.hincrBy(playKey, "leftover_robot", -1);
		} catch (Exception e) {
			// 如果Redis操作失败，回滚内存计数
			log.error("减少leftover_robot时发生异常，群组={}, 玩法ID={}", groupId, wanfaId, e);
			// Undoes the in-memory increment when Redis fails, so both counts stay aligned; the
			// caller still goes on with the connect attempt.
			decreaseRobotCount(wanfaId);
		}
		
		log.debug("玩法ID {} 的机器人使用计数增加到: {}", wanfaId, robotUsageCount.get(wanfaId));
	}

	/**
	 * 减少机器人使用计数
	 * @param wanfaId 玩法ID
	 */
	public void decreaseRobotCount(int wanfaId) {
		Integer currentCount = robotUsageCount.get(wanfaId);
		// A missing or zero count is left unchanged, so the count never goes negative.
		if (currentCount != null && currentCount > 0) {
			robotUsageCount.put(wanfaId, currentCount - 1);
			log.debug("玩法ID {} 的机器人使用计数减少到: {}", wanfaId, robotUsageCount.get(wanfaId));
		}
	}

	/**
	 * 获取机器人使用计数
	 * @param wanfaId 玩法ID
	 * @return 当前使用计数
	 */
	public int getRobotUsageCount(int wanfaId) {
		// 0 for a wanfa id that has never been counted.
		return robotUsageCount.getOrDefault(wanfaId, 0);
	}
	
	/**
	 * 获取已连接的机器人
	 * @param robotId 机器人ID
	 * @return 机器人信息，如果不存在则返回null
	 */
	public RobotInfo getConnectedRobot(int robotId) {
		return connectedRobots.get(robotId);
	}
	
	/**
	 * 移除已连接的机器人
	 * @param robotId 机器人ID
	 */
	public void removeConnectedRobot(int robotId) {
		connectedRobots.remove(robotId);
	}
	
	/**
	 * 安全断开机器人连接
	 * 使用RobotDisconnect类处理统一的断开逻辑
	 * @param robotId 机器人ID
	 * @param groupId 群组ID
	 * @param gameId 游戏ID
	 * @param roomId 房间ID（可为null）
	 */
	public void safeDisconnectRobot(int robotId, int groupId, int gameId, String roomId) {
		// robotDisconnect is final and assigned in the constructor, so for any constructed manager
		// this first branch is the one that runs.
		if (robotDisconnect != null) {
			robotDisconnect.disconnectRobot(robotId, groupId, gameId, roomId);
		} else {
			// 兼容性处理：如果robotDisconnect为null，使用原始断开方式
			RobotInfo robot = connectedRobots.get(robotId);
			if (robot != null) {
				disconnectRobot(robot);
			}
		}
	}
}
