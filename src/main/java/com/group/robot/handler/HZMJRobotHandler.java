package com.group.robot.handler;

/**
 * 麻将机器人处理器
 */
public class HZMJRobotHandler extends MaJiangRobotHandler {


}
