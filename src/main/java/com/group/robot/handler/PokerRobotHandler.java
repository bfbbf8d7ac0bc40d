/*
 * Handles poker robots through a private RobotConnectionHandler and mirrors the outcome on the
 * RobotInfo. connectRobot only schedules the background connect, then marks the robot connected
 * with the room's play and room ids. disconnectRobot has the handler release the client and
 * account before clearing those fields.
 */
package com.group.robot.handler;

import com.group.robot.RobotManagerInterface;
import com.group.robot.info.RobotInfo;
import com.group.robot.info.RoomInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扑克机器人处理器
 */
public class PokerRobotHandler implements RobotManagerInterface {
    private static final Logger log = LoggerFactory.getLogger(PokerRobotHandler.class);
    
    private final RobotConnectionHandler connectionHandler;
    
    public PokerRobotHandler() {
        // Created per instance, so its maps cover only robots connected through this handler;
        // disconnecting must use the same instance.
        this.connectionHandler = new RobotConnectionHandler();
    }
    
    @Override
    public void connectRobot(RobotInfo robot, RoomInfo roomInfo) {
        try {
            log.info("扑克机器人 {} 正在连接到房间 {}", robot.getRobotId(), roomInfo.getRoomId());
            
            // 使用连接处理器建立连接
            connectionHandler.connectRobot(robot, roomInfo);
            
            // 更新机器人状态
            robot.setConnected(true);
            robot.setCurrentWanfaId(roomInfo.getWanfaId());
            robot.setCurrentRoomId(roomInfo.getRoomId());
            
            // Logged right after scheduling, so it reports a started attempt, not a joined room.
            log.info("扑克机器人 {} 开始连接到房间 {}, 玩法ID: {}", 
                    robot.getRobotId(), roomInfo.getRoomId(), roomInfo.getWanfaId());
            
        } catch (Exception e) {
            // The catch only logs; connected, play id and room id keep whatever was set before the
            // failure.
            log.error("扑克机器人连接失败: " + robot.getRobotId(), e);
        }
    }
    
    @Override
    public void disconnectRobot(RobotInfo robot) {
        try {
            log.info("断开扑克机器人连接: {}", robot.getRobotId());
            // 断开客户端连接和资源清理由RobotConnectionHandler统一管理
            connectionHandler.disconnectRobot(robot.getRobotId());
            
            // 清理本地状态
            robot.setConnected(false);
            robot.setCurrentRoomId(null);
            robot.setCurrentWanfaId(0);
            
            log.info("扑克机器人 {} 连接已断开", robot.getRobotId());
        } catch (Exception e) {
            log.error("断开扑克机器人连接时发生错误: " + robot.getRobotId(), e);
        }
    }
}
