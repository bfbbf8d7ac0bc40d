/*
 * Connects to robot_mj_cs over TCP inside the constructor, blocking the caller. It starts a daemon
 * thread that pumps NetManager events, connects, and polls up to 100 times at 200 ms for the link.
 * It then waits 500 ms, sends an init_connection handshake and polls up to 50 times at 200 ms for
 * the reply callback to set the login flag. isConnected requires all three flags plus a live
 * client and gates sendCreateRoomForRobot, which turns a create-room reply into a
 * CompletableFuture of RoomInfo. close stops the event thread, kills the connection and clears the
 * flags.
 */
package com.group.robot.connect;

import com.group.Protocol;
import com.group.robot.info.RoomInfo;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;

import java.util.concurrent.CompletableFuture;

import taurus.client.MessageResponse;
import taurus.client.NetManager;
import taurus.client.TaurusClient;

/**
 * robot_mgr访问robot_mj_cs的异步TCP客户端封装
 */
public class RobotMgrTcpClient {
    private Logger log = Logger.getLogger(RobotMgrTcpClient.class);
    
    /**
     * Set to null by close, after which isConnected reports false.
     */
    private TaurusClient client;
    /**
     * Set together with isInitialized as soon as the TCP link is up, before the handshake is
     * answered.
     */
    private volatile boolean isConnected = false;
    private volatile boolean isInitialized = false;
    /**
     * Written by the handshake callback while the constructor polls it, hence volatile.
     */
    private volatile boolean isLoginCompleted = false;
    
    // 网络事件处理线程
    private Thread eventThread;
    
    
    /**
     * 构造函数
     * @param host robot_mj_cs服务器地址
     * @param port robot_mj_cs服务器端口
     */
    public RobotMgrTcpClient(String host, int port) {
        try {
            
            // 创建TCP客户端连接
            // The event thread is started before connect() so that network events keep being
            // processed while the constructor polls for the connection and the handshake reply.
            this.client = new TaurusClient(host + ":" + port, "10", 
                                         TaurusClient.ConnectionProtocol.Tcp);
            
    
            // 启动网络事件处理线程
            startNetEventThread();
    
            
            // 连接到robot_mj_cs
            client.connect();
            
    
            
            // 等待连接建立
            int attempts = 0;
            // Up to 100 polls of 200 ms, about 20 seconds; on interrupt the thread's interrupt
            // flag is restored and waiting stops.
            while (!client.isConnected() && attempts < 100) {
                try {
                    Thread.sleep(200);
                    attempts++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    System.err.println("等待连接建立时被中断: " + e.getMessage());
                    break;
                }
            }
            // If the link never comes up, no handshake is sent and the flags stay false, so every
            // create-room call fails at once.
            if (client.isConnected()) {
                log.info("TCP连接已建立 发送握手协议");
                isConnected = true;
                isInitialized = true;
                // 稍等片刻再发送握手
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // 发送握手协议
            sendInitializationProtocol();
            
            // 等待握手完成
            attempts = 0;
            // If no reply arrives in time the constructor returns anyway; a late reply can still
            // set the flag through the callback.
            while (!isLoginCompleted && attempts < 50) { // 等待10秒
                try {
                    Thread.sleep(200);
                    attempts++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.error("等待握手完成被中断: " + e.getMessage());
                    break;
                }
            }
            }
            
            
        } catch (Exception e) {
            
                // Setup exceptions are printed rather than thrown, so a caller always gets an
                // object back and must check isConnected before use.
                e.printStackTrace();
        }
    }
    
    /**
     * 启动网络事件处理线程
     */
    private void startNetEventThread() {
        eventThread = new Thread(() -> {
            // Runs until interrupted, sleeping 2 ms between passes; other exceptions are logged
            // and the loop keeps going.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    NetManager.processEvents();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("网络事件处理错误: " + e.getMessage());
                }
            }
        }, "RobotMgrTcpClient-NetEventThread");
        // As a daemon, the thread does not keep the JVM alive if close is never called.
        eventThread.setDaemon(true);
        eventThread.start();
    }
    
    /**
     * 发送连接初始化协议到robot_mj_cs
     */
    private void sendInitializationProtocol() {
        try {
            log.info("发送初始化协议到robot_mj_cs服务器");
            // 发送连接初始化消息
            ITObject params = TObject.newInstance();
            params.putString("type", "manager_connection");
            params.putString("client", "robot_mgr");
            
            client.send("init_connection", params, new ICallback<MessageResponse>() {
                @Override
                public void action(MessageResponse msg) {
                    // Only returnCode 0 marks the login complete; any other code leaves
                    // isConnected false.
                    if (msg.returnCode == 0) {
                        isLoginCompleted = true;
                    } else {
                        isLoginCompleted = false;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            isLoginCompleted = false;
        }
    }
    
    
    /**
     * 检查是否已连接并初始化完成
     */
    public boolean isConnected() {
        // True only when the connect and handshake flags are all set and the underlying client
        // still reports a live connection.
        return isConnected && isInitialized && isLoginCompleted && client != null && client.isConnected();
    }
    
    /**
     * 发送创建房间协议（异步模式）
     * @param groupId 群组ID
     * @param wanfaId 玩法ID
     * @param robotId 机器人ID
     * @return CompletableFuture包装的RoomInfo
     */
    public CompletableFuture<RoomInfo> sendCreateRoomForRobot(int groupId, int wanfaId, int robotId) {
        CompletableFuture<RoomInfo> future = new CompletableFuture<>();
        
        if (!this.isConnected()) {
            // Failure is reported through the returned future rather than thrown, so callers
            // handle every outcome in one place.
            future.completeExceptionally(new RuntimeException("未连接到robot_mj_cs服务器"));
            return future;
        }
        
        try {
            // 构建请求参数
            ITObject params = TObject.newInstance();
            params.putInt("groupId", groupId);
            params.putInt("wanfaId", wanfaId);
            params.putInt("robotId", robotId);
            
            // 发送创建房间请求
            client.send(Protocol.CREATE_ROOM_FOR_ROBOT, params, new ICallback<MessageResponse>() {
                @Override
                public void action(MessageResponse msg) {
                    if (msg.returnCode == 0) {
                        // 解析响应数据
                        if (msg.messageData != null && msg.messageData.param != null) {
                            ITObject responseData = msg.messageData.param;
                            
                            // 构建RoomInfo对象
                            RoomInfo roomInfo = new RoomInfo();
                            roomInfo.setRoomId(responseData.getString("roomKey"));
                            roomInfo.setGroupId(responseData.getInt("groupId"));
                            roomInfo.setWanfaId(responseData.getInt("wanfaId"));
                            // Host and port are optional in the reply; missing ones stay at
                            // whatever RoomInfo holds by default.
                            if (responseData.containsKey("server_ip")) {
                                roomInfo.setGameServerHost(responseData.getString("server_ip"));
                            }
                            if (responseData.containsKey("server_port")) {
                                roomInfo.setGameServerPort(responseData.getInt("server_port"));
                            }
                            
                            future.complete(roomInfo);
                            log.info("robot_mj_cs创建房间成功: " + roomInfo.getRoomId());
                        } else {
                            future.completeExceptionally(
                                new RuntimeException("创建房间失败，错误码: " + msg.returnCode));
                        }
                    } else {
                        // 处理错误响应
                        future.completeExceptionally(
                            new RuntimeException("创建房间失败，错误码: " + msg.returnCode));
                    }
                }
            });
            
        } catch (Exception e) {
            System.err.println("发送创建房间协议时发生错误: " + e.getMessage());
            // A failure in send completes the future with the original exception instead of a
            // wrapped one.
            future.completeExceptionally(e);
        }
        
        return future;
    }
    
    
    /**
     * 关闭连接
     */
    public void close() {
        try {
            // 停止事件处理线程
            if (eventThread != null) {
                // The interrupt ends the loop at its next sleep; join waits at most 2 seconds, and
                // a thread still running after that is no longer referenced here.
                eventThread.interrupt();
                try {
                    eventThread.join(2000); // 等待2秒
                } catch (InterruptedException e) {
                    log.warn("等待事件线程结束时被中断", e);
                    Thread.currentThread().interrupt();
                }
                eventThread = null;
            }

            // 关闭客户端连接
            if (client != null) {
                try {
                    client.killConnection();
                    log.debug("已关闭TCP客户端连接");
                } catch (Exception e) {
                    log.warn("关闭TCP客户端连接时发生异常", e);
                } finally {
                    // The field is cleared even if killConnection throws, so isConnected returns
                    // false afterwards.
                    client = null;
                }
            }

            // 重置状态
            isConnected = false;
            // Clearing the flags makes sendCreateRoomForRobot fail at once until a new client
            // object is built.
            isInitialized = false;
            isLoginCompleted = false;

            log.info("RobotMgrTcpClient连接已关闭");
        } catch (Exception e) {
            log.error("关闭RobotMgrTcpClient时发生异常", e);
        }
    }
}
