/*
 * Keeps the account and group caches short-lived and starts the robot subsystem for this server
 * extension. The constructor schedules a single-thread task that clears both caches and requests
 * garbage collection immediately and then every 600 seconds. onStart builds the RobotManager,
 * copies robot account rows from the database into Redis hashes, and starts a daemon thread that
 * pumps NetManager events. onStop stops the cache task and shuts the robot manager down.
 */
package com.group;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.group.robot.RobotManager;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import taurus.client.NetManager;

public class MainServer extends Extension 
{	
	static private final Logger log = LoggerFactory.getLogger(MainServer.class);
		
	/**
	 * Single worker thread, so cache clears run one after another; onStop stops it with
	 * shutdownNow.
	 */
	private ScheduledThreadPoolExecutor timeScheduler; 
	
	private final static String WEB_CONFIG_KEY = "web_config";
	private final static String FORCE_VER_KEY = "force_ver";
	
	private RobotManager robotManager;
	
	public MainServer()
	{
		System.out.println("MainServer");
		timeScheduler = new ScheduledThreadPoolExecutor(1);
		
		// Initial delay 0 means the first clear happens as soon as the extension is constructed,
		// then every 600 seconds after that.
		timeScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				AccountCache.clearData();
				GroupCache.clearData();
				System.gc();
			}
		}, 0, 600, TimeUnit.SECONDS);
	}
	
	/**
	 * hget returns null when the field is absent, and Integer.parseInt then throws
	 * NumberFormatException, so callers get an exception rather than a default version.
	 */
	public int readVersion(){
		return Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY,FORCE_VER_KEY));
	}
	
	public static Map<String, String> lua_map = new HashMap<String, String>();
	@Override
	public void onStart(){
		System.out.println("开始创建机器人连接...");
		robotManager = new RobotManager();
		loadGroupRobot();
		startNetEventThread();
	}
	
	private void startNetEventThread() {
		// Loops until interrupted: an InterruptedException from sleep ends the thread, while any
		// other exception is logged and the loop keeps polling, so one bad event does not stop
		// event processing.
		Thread eventThread = new Thread(() -> {
			while (true) {
				try {
					NetManager.processEvents();
					Thread.sleep(2);
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					log.error("网络事件处理错误", e);
				}
			}
		}, "NetEvent-Thread");
		// As a daemon thread it does not keep the JVM alive after the server's other threads
		// finish.
		eventThread.setDaemon(true);
		eventThread.start();
	}
	
	private void loadGroupRobot(){
		Jedis jedis = Redis.use("group1_db2").getJedis();
		try {
			String sql = "SELECT id,acc,nick,portrait,password FROM `account` WHERE jiqiren=9998 and start = 0";
			ITArray robotArray = DataBase.use().executeQueryByTArray(sql);
			// The same map is reused for every row; each put overwrites the previous row's value,
			// so every hmset writes all four fields of the current robot.
			HashMap<String, String> robotMap = new HashMap<String, String>();
			for (int i = 0; i < robotArray.size(); i++) {
				ITObject robot = robotArray.getTObject(i);
				robotMap.put("acc", robot.getString("acc"));
				robotMap.put("nick", robot.getString("nick"));
				robotMap.put("portrait", robot.getString("portrait"));
				robotMap.put("password", robot.getString("password"));
				// One hash per robot, keyed by its database id, e.g. id 123 gives "{robot}:123".
				jedis.hmset("{robot}:" + robot.getInt("id"), robotMap);
			}
			Map<String, String> gRobotMap = new HashMap<String, String>();
			gRobotMap.put("start", "0");
			gRobotMap.put("pid", "66");
			// Written once after the loop, even when the query returns no rows.
			jedis.hmset("{grobot}:" + 101666, gRobotMap);
		} catch (SQLException e) {
			// Wraps the checked SQLException so it propagates out of onStart; the finally block
			// still returns the Jedis connection.
			throw new RuntimeException(e);
		} finally {
			jedis.close();
		}
	}
	
	@Override
	public void configRoute(Routes me)
	{
		
	}
	
	@Override
	public void onStop()
	{	
		// The robot manager is shut down only inside this branch, after the cache task has been
		// stopped.
		if(timeScheduler != null)
		{
			timeScheduler.shutdownNow();
			
			// 关闭机器人管理器
			if(robotManager != null) {
				robotManager.shutdown();
			}
		}
	}
}
