package com.group.robot.matcher;

import java.util.List;

/**
 * 房间匹配器接口
 * 定义房间匹配的标准行为
 */
public interface GameRoomMatcherInterface {

    /**
     * 获取支持的玩法ID列表
     * @return 支持的玩法ID列表
     */
    List<Integer> getSupportedWanfaIds();
}
