package com.group.robot.info;

/**
 * 机器人信息类
 */
public class RobotInfo {
    private int robotId;
    private String account;
    private String nickName;
    private String portrait;
    private String password;
    private boolean online;
    private boolean connected;
    private String currentRoomId;
    private int currentWanfaId;

    // Getters and Setters
    public int getRobotId() { return robotId; }
    public void setRobotId(int robotId) { this.robotId = robotId; }

    public void setAccount(String account) { this.account = account; }

    public void setNickName(String nickName) { this.nickName = nickName; }

    public void setPortrait(String portrait) { this.portrait = portrait; }

    public void setPassword(String password) { this.password = password; }

    public void setOnline(boolean online) { this.online = online; }

    public void setConnected(boolean connected) { this.connected = connected; }

    /**
     * The room key ("room:<id>") the robot was sent to; null while it is in no room.
     */
    public String getCurrentRoomId() { return currentRoomId; }
    public void setCurrentRoomId(String currentRoomId) { this.currentRoomId = currentRoomId; }

    /**
     * The wanfa id of that room, which picks the robot's handler; 0 while it is in no room.
     */
    public int getCurrentWanfaId() { return currentWanfaId; }
    public void setCurrentWanfaId(int currentWanfaId) { this.currentWanfaId = currentWanfaId; }
}
