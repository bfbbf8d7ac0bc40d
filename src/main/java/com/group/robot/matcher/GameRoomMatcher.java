/*
 * Abstract base for the matchers: holds the RobotManager given at construction and a shared
 * logger, and leaves getSupportedWanfaIds to subclasses.
 */
package com.group.robot.matcher;

import com.group.robot.RobotManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 玩法房间匹配器基类
 */
public abstract class GameRoomMatcher implements GameRoomMatcherInterface {

    protected static final Logger log = LoggerFactory.getLogger(GameRoomMatcher.class);

    protected RobotManager robotManager;

    public GameRoomMatcher(RobotManager robotManager) {
        this.robotManager = robotManager;
    }

}
