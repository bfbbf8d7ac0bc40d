/*
 * Matcher for wanfa ID 10 alone; the Arrays.asList result is fixed-size, so callers cannot add IDs
 * to it.
 */
package com.group.robot.matcher.majiang;

import com.group.robot.RobotManager;
import com.group.robot.matcher.GameRoomMatcher;

import java.util.Arrays;
import java.util.List;

/**
 * CSMJ麻将玩法房间匹配器
 */
public class CSMJRoomMatcher extends GameRoomMatcher {
    
    public CSMJRoomMatcher(RobotManager robotManager) {
        super(robotManager);
    }
    
    @Override
    public List<Integer> getSupportedWanfaIds() {
        return Arrays.asList(10);
    }

}
