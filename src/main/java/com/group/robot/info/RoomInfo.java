/*
 * Holds one room's state: its IDs, player counts, game server address and creation time. It also
 * keeps the isFull and isEmpty flags, which are derived from the player counts. The count setters
 * recompute these flags when they are called, not when the flags are read. The explicit flag
 * setters overwrite them until the next count change.
 */
package com.group.robot.info;

/**
 * 房间信息类
 */
public class RoomInfo {
    private String roomId;
    private int wanfaId;
    private int groupId;
    private int currentPlayers;
    private int maxPlayers;
    private String gameServerHost;
    private int gameServerPort;
    private String game;
    private String gpid;
    private long createTime;
    /**
     * Stored rather than computed on read, so it reflects only the most recent setter call.
     */
    private boolean isFull;
    private boolean isEmpty;
    
    public RoomInfo() {
        // Stamped in epoch milliseconds at construction; setCreateTime can replace it afterwards.
        this.createTime = System.currentTimeMillis();
    }

    // Getters and Setters
    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }

    public int getWanfaId() { return wanfaId; }
    public void setWanfaId(int wanfaId) { this.wanfaId = wanfaId; }

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public int getCurrentPlayers() { return currentPlayers; }
    public void setCurrentPlayers(int currentPlayers) { 
        this.currentPlayers = currentPlayers;
        // Full when the count reaches or passes the maximum: with max 4, a count of 4 or 5 is full
        // and 3 is not. If maxPlayers is still its default 0, any count reads as full until
        // setMaxPlayers runs.
        this.isFull = currentPlayers >= getMaxPlayers();
        this.isEmpty = currentPlayers == 0;
    }

    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { 
        this.maxPlayers = maxPlayers;
        // Only isFull is recomputed here; isEmpty depends on currentPlayers alone, so it is left
        // as it was.
        this.isFull = this.currentPlayers >= maxPlayers;
    }

    public String getGameServerHost() { return gameServerHost; }
    public void setGameServerHost(String gameServerHost) { this.gameServerHost = gameServerHost; }

    public int getGameServerPort() { return gameServerPort; }
    public void setGameServerPort(int gameServerPort) { this.gameServerPort = gameServerPort; }

    public String getGame() { return game; }
    public void setGame(String game) { this.game = game; }

    public String getGpid() { return gpid; }
    public void setGpid(String gpid) { this.gpid = gpid; }

    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public boolean isFull() { return isFull; }
    /**
     * Overrides the derived flag; the next setCurrentPlayers or setMaxPlayers call recomputes it
     * from the counts.
     */
    public void setFull(boolean full) { isFull = full; }

    public boolean isEmpty() { return isEmpty; }
    public void setEmpty(boolean empty) { isEmpty = empty; }

    @Override
    public String toString() {
        // game, gpid and createTime are not included in this text.
        return "RoomInfo{" +
                "roomId='" + roomId + '\'' +
                ", wanfaId=" + wanfaId +
                ", groupId=" + groupId +
                ", currentPlayers=" + currentPlayers +
                ", maxPlayers=" + maxPlayers +
                ", gameServerHost='" + gameServerHost + '\'' +
                ", gameServerPort=" + gameServerPort +
                ", isFull=" + isFull +
                ", isEmpty=" + isEmpty +
                '}';
    }
}
