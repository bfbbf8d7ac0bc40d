/*
 * Serves as the robot manager interface for mahjong robots. Connection work goes to its own
 * RobotConnectionHandler, and the outcome is mirrored on the RobotInfo. connectRobot marks the
 * robot connected with the room's play and room ids as soon as the background connect is
 * scheduled. disconnectRobot releases the handler's client and account first and then clears those
 * fields.
 */
package com.group.robot.handler;

import com.group.robot.RobotManagerInterface;
import com.group.robot.info.RobotInfo;
import com.group.robot.info.RoomInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 麻将机器人处理器
 */
public class MaJiangRobotHandler implements RobotManagerInterface {
    private static final Logger log = LoggerFactory.getLogger(MaJiangRobotHandler.class);
    
    /**
     * Each instance owns a separate handler whose maps hold only robots connected through this
     * instance, so disconnectRobot must go through the same instance that connected.
     */
    private final RobotConnectionHandler robotConnectionHandler = new RobotConnectionHandler();
    
    @Override
    public void connectRobot(RobotInfo robot, RoomInfo roomInfo) {
        try {
            // The connection handler runs its work asynchronously, so this catch sees only
            // failures before the task is scheduled.
            log.info("麻将机器人 {} 正在连接到房间 {}", robot.getRobotId(), roomInfo.getRoomId());
            
            // 使用机器人连接处理器
            robotConnectionHandler.connectRobot(robot, roomInfo);
            
            // 更新机器人状态
            robot.setConnected(true);
            robot.setCurrentWanfaId(roomInfo.getWanfaId());
            robot.setCurrentRoomId(roomInfo.getRoomId());
            
        } catch (Exception e) {
            log.error("麻将机器人 {} 连接房间 {} 时发生异常", robot.getRobotId(), roomInfo.getRoomId(), e);
            // Only the connected flag is reverted here; any play or room id set before the failure
            // stays.
            robot.setConnected(false);
        }
    }
    
    @Override
    public void disconnectRobot(RobotInfo robot) {
        try {
            log.info("断开麻将机器人连接: {}", robot.getRobotId());
            // 断开客户端连接和资源清理由RobotConnectionHandler统一管理
            robotConnectionHandler.disconnectRobot(robot.getRobotId());
            
            // 清理本地状态
            robot.setConnected(false);
            robot.setCurrentRoomId(null);
            robot.setCurrentWanfaId(0);
            
            log.info("麻将机器人 {} 连接已断开", robot.getRobotId());
        } catch (Exception e) {
            log.error("断开麻将机器人连接时发生错误: " + robot.getRobotId(), e);
        }
    }
}
