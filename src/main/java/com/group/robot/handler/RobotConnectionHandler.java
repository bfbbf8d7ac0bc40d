/*
 * Connects a robot account to a game server and room in the background, then checks whether the
 * room fills. connectRobot's task loads the account from the database or Redis and opens a
 * TaurusClient at the address chosen by play id. It then logs in or reuses a stored token, joins
 * the room, sends the ready request and schedules a six-second check that leaves the room when too
 * few players are present. Two maps keyed by robot id hold the client and the account between
 * these steps, and disconnectRobot releases them. An exception in the connect task ends in
 * disconnectRobot, which can also notify RobotManager.
 */
package com.group.robot.handler;

import com.group.robot.RobotManager;
import com.group.robot.connect.RedisRoomListener;
import com.group.robot.info.RobotInfo;
import com.group.robot.info.RoomInfo;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.SocketCode;
import taurus.client.TaurusClient;
import taurus.client.business.AccountBusiness;
import taurus.client.business.GroupRoomBusiness;

/**
 * 机器人连接处理器
 * 负责机器人与游戏服务器的连接建立、管理和断开
 */
public class RobotConnectionHandler {
    private static final Logger log = LoggerFactory.getLogger(RobotConnectionHandler.class);

    // 存储机器人客户端连接
    private final Map<Integer, TaurusClient> robotClients = new ConcurrentHashMap<>();
    // 存储机器人账户信息
    private final Map<Integer, RobotAccountInfo> robotAccounts = new ConcurrentHashMap<>();
    /**
     * Taken from RobotManager.getRobotManager() at construction; disconnectRobot skips the manager
     * notice when this is null.
     */
    private final RobotManager robotManager;
    
    public RobotConnectionHandler() {
        this.robotManager = RobotManager.getRobotManager();
    }
    
    /**
     * 连接机器人到房间
     */
    public void connectRobot(RobotInfo robot, RoomInfo roomInfo) {
        // CompletableFuture.runAsync with no executor runs on the common ForkJoinPool, so the
        // caller returns at once and the sleeps below, about six seconds before the ready request,
        // hold a pool thread.
        CompletableFuture.runAsync(() -> {
            try {
                // Order matters: the account must be put into robotAccounts before
                // sendReadyRequest, which reads it from there. A failed login or join is thrown
                // on to the catch below, so nothing after it runs.
                log.info("开始连接机器人 {} 到房间 {}, 玩法ID: {}", 
                    robot.getRobotId(), roomInfo.getRoomId(), roomInfo.getWanfaId());
                
                // A null account means nothing has been stored yet, so returning here needs no
                // cleanup; the caller's RobotInfo is not told of this outcome.
                RobotAccountInfo accountInfo = getRobotAccountInfo(robot.getRobotId(), roomInfo.getGroupId());
                if (accountInfo == null) {
                    log.error("无法获取机器人 {} 的账户信息", robot.getRobotId());
                    return;
                }
                // Room and play ids are kept on the account so disconnectRobot can hand them to
                // safeDisconnectRobot later.
                accountInfo.setRoomId(roomInfo.getRoomId());
                accountInfo.setGameId(roomInfo.getWanfaId());
                
                // The result has the form host:port and goes to the TaurusClient below as is.
                String serverAddress = getGameServerAddress(roomInfo.getWanfaId());
                
                // 创建机器人客户端连接
                TaurusClient client = new TaurusClient(
                    serverAddress,
                    "game",
                    TaurusClient.ConnectionProtocol.Tcp
                );
                
                // 连接到游戏服务器
                client.connect();
                
                // 存储客户端连接
                robotClients.put(robot.getRobotId(), client);
                
                // 设置事件监听器（这些是新的连接，可以直接添加）
                setupInitializationEventListeners(client, robot, roomInfo);
                
                // 等待连接稳定
                Thread.sleep(5000);
                
                // 1. 登录并加入房间（使用现有的account信息）
                loginAndJoinRoom(accountInfo, roomInfo);
                
                // 存储账户信息
                robotAccounts.put(robot.getRobotId(), accountInfo);
                
                // 等待房间加入完成
                Thread.sleep(1000);
                
                // 2. 发送准备请求
                sendReadyRequest(client, accountInfo.getRobotId());
                
                // Logged once the ready request is handed to the client, not when the server
                // answers it.
                log.info("机器人 {} 成功连接到房间 {}", robot.getRobotId(), roomInfo.getRoomId());

                // 准备不超过6秒，若仍不足两人则退出房间
                readyTimeRobotExit(accountInfo.getRobotId(), roomInfo);
                
            } catch (Exception e) {
                // Removes and closes the client and, if already stored, the account;
                // safeDisconnectRobot is called only when the account had been stored before the
                // failure.
                log.error("连接机器人时发生异常: " + robot.getRobotId(), e);
                // 清理资源
                disconnectRobot(robot.getRobotId());
            }
        });
    }
    
    /**
     * 设置初始化事件监听器（用于连接建立后的设置）
     */
    private void setupInitializationEventListeners(TaurusClient client, RobotInfo robot, RoomInfo roomInfo) {
        // 连接事件
        client.addEventListener("connect", new IEventListener() {
            @Override
            public void handleEvent(Event evt) {
                // The connect event carries a SocketCode under code; anything other than Connect
                // is only logged, and the connect task does not wait on this result.
                SocketCode code = (SocketCode) evt.getParameter("code");
                if (code == SocketCode.Connect) {
                    log.info("机器人 {} 连接游戏服务器成功", robot.getRobotId());
                } else {
                    log.warn("机器人 {} 连接游戏服务器失败: {}", robot.getRobotId(), code);
                }
            }
        });

        // 消息事件
        client.addEventListener("onevent", new IEventListener() {
            @Override
            public void handleEvent(Event evt) {
                try {
                    // Protocol messages are only logged at debug level here; no game logic reacts
                    // to them.
                    Message msg = (Message) evt.getParameter("msg");
                    if (msg == null) return;

                    // 记录游戏协议
                    log.debug("机器人 {} 收到游戏服务器协议: {}, 参数: {}", robot.getRobotId(), msg.command, msg.param);
                } catch (Exception e) {
                    log.error("处理游戏服务器协议事件时发生异常", e);
                }
            }
        });
    }
    
    /**
     * 登录并加入房间
     */
    private void loginAndJoinRoom(RobotAccountInfo accountInfo, RoomInfo roomInfo) {
        // Errors are logged and thrown on, so connectRobot stops and cleans up.
        try {
            // 创建AccountBusiness实例
            AccountBusiness accountBusiness = new AccountBusiness();

            // 检查Redis中是否已存在token，避免重复登录
            try (Jedis jedis = Redis.use().getJedis()) {
                // The robot id is an int, so the pattern has no glob characters and matches at
                // most this one key.
                Set<String> tokenKeys = jedis.keys("{user}:" + accountInfo.getRobotId() + "_token");
                if (tokenKeys != null && !tokenKeys.isEmpty()) {
                    // 存储格式{user}:{userid}_token, set类型
                    log.debug("机器人 {} 存在已有token，直接使用", accountInfo.getRobotId());
                    // 已有有效token，直接使用，避免重复登录
                    Set<String> tokenSet = jedis.smembers("{user}:" + accountInfo.getRobotId() + "_token");
                    // The set is copied to a list only to pick an element; the first one in the
                    // set's iteration order becomes the token.
                    List<String> tokenList = new ArrayList<>(tokenSet);
                    // In this branch the session is the key prefix itself, for example {user}:101
                    // for robot 101, not a value from AccountBusiness.
                    accountInfo.setSession("{user}:" + accountInfo.getRobotId());
                    if (!tokenList.isEmpty()) {
                        accountInfo.setToken(tokenList.get(0));
                    } else {
                        // 没有found token，使用常规登录获取
                        ITObject loginResult = accountBusiness.idPasswordLogin(
                                accountInfo.getRobotId(),
                                accountInfo.getPassword()
                        );
                        // An existing key with no members falls back to the same password login as
                        // the branch below.
                        accountInfo.setToken(loginResult.getString("token"));
                        accountInfo.setSession(accountBusiness.getSession());
                    }
                } else {
                    // 使用常规登录获取session
                    log.debug("机器人 {} 执行常规登录", accountInfo.getRobotId());
                    // With no stored token, a password login supplies both the token and the
                    // session used by joinRoom and the ready request.
                    ITObject loginResult = accountBusiness.idPasswordLogin(
                            accountInfo.getRobotId(),
                            accountInfo.getPassword()
                    );
                    accountInfo.setToken(loginResult.getString("token"));
                    accountInfo.setSession(accountBusiness.getSession());
                }
            }

            // 使用获得的session加入群房间
            GroupRoomBusiness.joinRoom(
                accountInfo.getGroupId(),
                roomInfo.getRoomId(),
                accountInfo.getSession(),
                    null
            );
            
            log.info("机器人 {} 已成功加入房间 {}", accountInfo.getRobotId(), roomInfo.getRoomId());
            
        } catch (Exception e) {
            log.error("登录并加入房间时发生异常", e);
            // The account is stored only after this method returns, so cleanup after a failure
            // here releases the client without notifying RobotManager.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 发送准备请求
     */
    private void sendReadyRequest(TaurusClient client, int robotId) {
        try {
            // 获取机器人的账户信息
            RobotAccountInfo accountInfo = robotAccounts.get(robotId);
            // A missing account or an empty session or token stops here with only a log line;
            // connectRobot carries on to the exit check either way.
            if (accountInfo == null) {
                log.error("机器人 {} 的账户信息不存在，无法发送准备请求", robotId);
                return;
            }

            // 检查session和token是否可用
            if (StringUtil.isEmpty(accountInfo.getSession()) || StringUtil.isEmpty(accountInfo.getToken())) {
                log.error("机器人 {} 的session或token为空，无法发送准备请求", robotId);
                return;
            }

            // 创建准备请求参数，包含session和token
            ITObject readyParam = new TObject();
            // The session field joins session and token with a comma, e.g. session {user}:101 and
            // token abc give {user}:101,abc.
            readyParam.putString("session", accountInfo.getSession() + "," + accountInfo.getToken());

            // The reply is only logged; connectRobot neither waits for it nor checks whether the
            // ready state was accepted.
            client.send("1003", readyParam, (MessageResponse rsp) -> {
                log.debug("机器人 {} 发送准备请求响应: {}", robotId, rsp);
            });

        } catch (Exception e) {
            // Errors end here with a log line, and connectRobot continues to the exit check.
            log.error("发送准备请求时发生异常", e);
        }
    }
    
    /**
     * 根据玩法ID获取游戏服务器地址
     */
    private String getGameServerAddress(int wanfaId) {
        // Ids 66 and 108 share one server. The host of 22, 66 and 108 is the game.server.host setting.
        String host = System.getProperty("game.server.host", "203.0.113.10");
        // Id 10 and any unlisted id resolve to the same fixed address, so an unknown play id still
        // connects there after the warning below.
        switch (wanfaId) {
            case 10:
                return "127.0.0.1:6311";
            case 22:
                return host + ":6421";
            case 66:
                return host + ":6841";
            case 108:
                return host + ":6841";
            default:
                log.warn("未知的玩法ID: {}, 使用默认服务器地址", wanfaId);
                return "127.0.0.1:6311";
        }

    }

    /**
     * 获取机器人账户信息
     */
    private RobotAccountInfo getRobotAccountInfo(int robotId, int groupId) {
        try {
            // The id is formatted with %d from an int, so only digits enter the query; the row's
            // acc and password feed the account.
            String sql = String.format("SELECT id,acc,nick,portrait,password FROM `account` WHERE id = %d", robotId);
            ITArray robotArray = DataBase.use().executeQueryByTArray(sql);

            // The database is tried first; only an empty result falls through to the Redis hash,
            // and a database exception returns null without trying Redis.
            if (robotArray.size() == 0) {
                // 从Redis获取机器人信息
                try (Jedis jedis = Redis.use("group1_db2").getJedis()) {
                    // Reads the {robot}:<id> hash through the group1_db2 connection, e.g.
                    // {robot}:101 for robot 101; an absent key gives an empty map.
                    Map<String, String> robotData = jedis.hgetAll("{robot}:" + robotId);

                    if (robotData.isEmpty()) {
                        log.error("未找到机器人ID {} 的信息", robotId);
                        return null;
                    }

                    String account = robotData.get("acc");
                    String password = robotData.get("password");

                    // Unlike the database path, the Redis path rejects an empty account or
                    // password by returning null.
                    if (StringUtil.isEmpty(account) || StringUtil.isEmpty(password)) {
                        log.error("机器人 {} 的信息不完整", robotId);
                        return null;
                    }

                    // Here the account id is the requested robotId, whereas the database path
                    // takes the id column of the first row.
                    return new RobotAccountInfo(robotId, account, password, groupId);
                }
            } else {
                // 从数据库获取机器人信息
                ITObject robotObj = robotArray.getTObject(0);
                int id = robotObj.getInt("id");
                String account = robotObj.getString("acc");
                String password = robotObj.getString("password");

                return new RobotAccountInfo(id, account, password, groupId);
            }
        } catch (Exception e) {
            log.error("获取机器人账户时发生异常: " + robotId, e);
            // Null is returned for any error, which connectRobot treats like a missing account.
            return null;
        }
    }
    
    /**
     * 断开机器人连接
     */
    public void disconnectRobot(int robotId) {
        // Safe to repeat, since both maps are emptied by remove and a second call finds nothing to
        // release. connectRobot sets roomId and gameId on the account from the room.
        try {
            log.info("清理机器人 {} 的连接资源", robotId);
            
            // 获取并清理客户端连接
            TaurusClient client = robotClients.remove(robotId);
            if (client != null) {
                // 清理客户端事件监听器和响应处理器，并关闭连接
                client.clearResponse();
                client.killConnection();
                log.debug("已清理机器人 {} 的客户端连接", robotId);
            }
            
            // 使用RobotManager的统一断线处理机制
            RobotAccountInfo robotAccountInfo = robotAccounts.remove(robotId);
            // The manager is notified only when an account had been stored and the manager exists,
            // passing the group, play and room ids kept on that account.
            if (robotAccountInfo != null && robotManager != null) {
                robotManager.safeDisconnectRobot(
                    robotId, 
                    robotAccountInfo.getGroupId(), 
                    robotAccountInfo.getGameId(), 
                    robotAccountInfo.getRoomId()
                );
            }
            
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers such as connectRobot's catch and the
            // exit check never see them.
            log.error("断开机器人连接时发生异常: " + robotId, e);
        }
    }
    
    /**
         * 检查准备时间超时（两人进房策略）
         * 超时时间：6秒
         */
        private void readyTimeRobotExit(int robotId, RoomInfo roomInfo) {
            // 启动超时检查线程
            CompletableFuture.runAsync(() -> {
                // Runs as its own pooled task, so connectRobot's task ends right after scheduling
                // this check.
                try {
                    // 等待6秒后检查房间状态
                    Thread.sleep(6000);

                    // 检查房间人数是否满足条件
                    if (shouldExitRoom(roomInfo)) {
                        // After six seconds, a room judged short of players gets the leave
                        // request, a one-second pause, then a full disconnect; otherwise the robot
                        // stays.
                        log.info("机器人 {} 准备时间超过6秒且房间人数不足，退出房间", robotId);

                        // 向游戏服务器发送离开房间请求（协议1005）
                        TaurusClient client = robotClients.get(robotId);
                        // The client stays in the map, so the later disconnectRobot call closes
                        // it, removes the account and notifies RobotManager.
                        if (client != null) {
                            ITObject param = new TObject();
                            // 空参，由服务器识别当前连接用户
                            client.send("1005", param, (MessageResponse rsp) -> {
                                log.debug("机器人 {} 发送离开房间请求", robotId);
                            });
                            // 清理事件监听与响应处理器
                            client.clearResponse();
                        }

                        // 等待离开请求发送完成
                        Thread.sleep(1000);

                        // 断开机器人连接并清理资源
                        disconnectRobot(robotId);
                    }
                } catch (InterruptedException e) {
                    // 线程被中断，恢复中断标志
                    log.debug("超时检查线程被中断: {}", robotId);
                    // Restoring the interrupt flag keeps the interruption visible to the pool
                    // thread after this task ends.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any other error is logged and disconnectRobot is not reached, so the robot
                    // stays connected.
                    log.error("超时检查过程中发生异常", e);
                }
            });
        }

    /**
     * 房间中有机器人且人数不足两人时返回true；房间无玩家或检查失败时也返回true
     */
    private boolean shouldExitRoom(RoomInfo roomInfo) {
        try {
            // 连接Redis
            try (Jedis jedis = Redis.use().getJedis()) {
                // Reads the players field of the hash whose key is the room id itself.
                String players = jedis.hget(roomInfo.getRoomId(), "players");
                // A missing field or the exact text [] skips the count and falls to the final
                // return.
                if (players != null && !players.equals("[]")) {
                    // 检测是否有机器人
                    Integer robotId = RedisRoomListener.findRobotInPlayerList(players);

                    // Drops the first and last characters, then counts non-blank comma-separated
                    // entries; e.g. [101, 102] gives 2 players.
                    String playerList = players.substring(1, players.length() - 1);
                    String[] playerArray = playerList.split(",");

                    int playerCount = 0;
                    for (String playerId : playerArray) {
                        playerId = playerId.trim();
                        if (!playerId.isEmpty()) {
                            playerCount++;
                        }
                    }
                    // True only when a robot is found in the list and fewer than two players
                    // remain: [101] with a robot found gives true, [101, 102] gives false.
                    return robotId != null && playerCount < 2;
                }
            }
        } catch (Exception e) {
            log.error("检查房间玩家数量时发生异常", e);
        }
        return true;
    }

    /**
     * 机器人账户信息
     */
    public static class RobotAccountInfo {
        private int robotId;
        private String account;
        private String password;
        /**
         * Session and token stay null until loginAndJoinRoom sets them; sendReadyRequest refuses
         * to send while either is empty.
         */
        private String session;
        private String token;
        private int groupId;
        /**
         * Set by connectRobot from the room before login, and read back by disconnectRobot for
         * safeDisconnectRobot.
         */
        private String roomId;
        /**
         * Holds the room's play id, the same value used to pick the server address.
         */
        private int gameId;

        /**
         * groupId comes from the caller's room, not from the database row or Redis hash.
         */
        public RobotAccountInfo(int robotId, String account, String password, int groupId) {
            this.robotId = robotId;
            this.account = account;
            this.password = password;
            this.groupId = groupId;
        }


        public int getRobotId() { return robotId; }
        public void setRobotId(int robotId) { this.robotId = robotId; }


        public String getAccount() { return account; }
        public void setAccount(String account) { this.account = account; }


        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }


        public String getSession() { return session; }
        public void setSession(String session) { this.session = session; }


        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }

        public int getGroupId() { return groupId; }
        public void setGroupId(int groupId) { this.groupId = groupId; }


        public String getRoomId() { return roomId; }
        public void setRoomId(String roomId) { this.roomId = roomId; }

        public int getGameId() { return gameId; }
        public void setGameId(int gameId) { this.gameId = gameId; }
    }
}
