/*
 * Matcher for wanfa ID 66 alone; it returns a fixed-size list, so callers cannot add or remove
 * entries.
 */
package com.group.robot.matcher.poker;

import com.group.robot.RobotManager;
import com.group.robot.matcher.GameRoomMatcher;

import java.util.Arrays;
import java.util.List;

/**
 * 扑克类桌游玩法房间匹配器
 */
public class PokerRoomMatcher extends GameRoomMatcher {

    public PokerRoomMatcher(RobotManager robotManager) {
        super(robotManager);
    }

    @Override
    public List<Integer> getSupportedWanfaIds() {
        return Arrays.asList(66);
    }
}
