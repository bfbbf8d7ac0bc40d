/*
 * Matcher for wanfa IDs 10, 22, 108 and 66, which together cover every ID returned by the other
 * matchers.
 */
package com.group.robot.matcher;

import com.group.robot.RobotManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 房间匹配器
 */
public class RoomMatcher extends GameRoomMatcher {

    /**
     * Shadows the inherited log field, so log calls in this class use a logger named after
     * RoomMatcher.
     */
    private static final Logger log = LoggerFactory.getLogger(RoomMatcher.class);
    
    public RoomMatcher(RobotManager robotManager) {
        super(robotManager);
    }
    
    @Override
    public List<Integer> getSupportedWanfaIds() {
        // Builds a new mutable list on each call, so a caller may change it without affecting
        // later results.
        List<Integer> supportedWanfaIds = new ArrayList<>();
        supportedWanfaIds.add(10);
        supportedWanfaIds.add(22);
        supportedWanfaIds.add(108);
        supportedWanfaIds.add(66);
        return supportedWanfaIds;
    }

}
