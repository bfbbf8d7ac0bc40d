/*
 * Mahjong robot handler that takes all its connect and disconnect behavior unchanged from
 * MaJiangRobotHandler.
 */
package com.group.robot.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSMJRobotHandler extends MaJiangRobotHandler {
    private static final Logger log = LoggerFactory.getLogger(CSMJRobotHandler.class);

}
