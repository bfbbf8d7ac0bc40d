// Stand-in for the group service's room join: puts the session's user into the room's players
// ("[1001,2001]") in Redis db0, unless already there.
package taurus.client.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

public class GroupRoomBusiness {
    public static void joinRoom(int groupId, String roomId, String session, ITObject params) {
        String userId = session.substring(session.lastIndexOf(':') + 1);
        try (Jedis jedis = Redis.use().getJedis()) {
            if (!jedis.exists(roomId)) {
                throw new IllegalStateException("room not found: " + roomId);
            }
            List<String> players = playerIds(jedis.hget(roomId, "players"));
            if (!players.contains(userId)) {
                players.add(userId);
                jedis.hset(roomId, "players", playersField(players));
            }
        }
    }

    /** The ids of a players field such as "[1001,2001]"; none for null or "[]". */
    public static List<String> playerIds(String players) {
        List<String> ids = new ArrayList<>();
        if (players != null && players.length() > 2) {
            for (String id : players.substring(1, players.length() - 1).split(",")) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** The players field of these ids, such as "[1001,2001]". */
    public static String playersField(List<String> ids) {
        return "[" + String.join(",", ids) + "]";
    }
}
