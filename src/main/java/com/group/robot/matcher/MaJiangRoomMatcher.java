/*
 * Matcher for wanfa IDs 10, 22 and 108, returned as a fixed-size list on which add and remove
 * throw.
 */
package com.group.robot.matcher;

import com.group.robot.RobotManager;

import java.util.Arrays;
import java.util.List;

/**
 * 麻将玩法房间匹配器
 */
public class MaJiangRoomMatcher extends GameRoomMatcher {
    
    public MaJiangRoomMatcher(RobotManager robotManager) {
        super(robotManager);
    }
    
    @Override
    public List<Integer> getSupportedWanfaIds() {
        return Arrays.asList(10, 22, 108);
    }

}
