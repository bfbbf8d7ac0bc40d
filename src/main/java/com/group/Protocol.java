/*
 * Holds the command name used to request a room for a robot.
 */
package com.group;

public class Protocol 
{	
	public static final String CREATE_ROOM_FOR_ROBOT = "create_room_for_robot";// 为机器人创建房间
	
	public Protocol()
	{
		
	}
}
