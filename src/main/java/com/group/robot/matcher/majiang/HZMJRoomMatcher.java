/*
 * Matcher for wanfa ID 22 only; the returned list is fixed-size, so adding or removing entries
 * throws an exception.
 */
package com.group.robot.matcher.majiang;

import com.group.robot.RobotManager;
import com.group.robot.matcher.GameRoomMatcher;

import java.util.Arrays;
import java.util.List;

/**
 * HZMJ麻将玩法房间匹配器
 */
public class HZMJRoomMatcher extends GameRoomMatcher {

    public HZMJRoomMatcher(RobotManager robotManager) {
        super(robotManager);
    }

    @Override
    public List<Integer> getSupportedWanfaIds() {
        return Arrays.asList(22);
    }
}
