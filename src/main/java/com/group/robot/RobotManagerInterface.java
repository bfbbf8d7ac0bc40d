package com.group.robot;

import com.group.robot.info.RobotInfo;
import com.group.robot.info.RoomInfo;

/**
 * Per-game robot behaviour. RobotManager chooses an implementation by game ID.
 */
public interface RobotManagerInterface {
	/**
	 * 连接机器人到房间
	 * @param robot 机器人信息
	 * @param room 房间信息
	 */
	void connectRobot(RobotInfo robot, RoomInfo room);
	
	/**
	 * 断开机器人连接
	 * @param robot 机器人信息
	 */
	void disconnectRobot(RobotInfo robot);
}
