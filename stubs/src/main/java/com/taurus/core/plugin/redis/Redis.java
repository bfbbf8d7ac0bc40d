// Stand-in for the Taurus Redis plug-in: use() is db 0, use("group1_dbN") is db N, each a Jedis
// pool. Settings (system properties): redis.host, redis.port (default 127.0.0.1:6379).
package com.taurus.core.plugin.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class Redis {
    private static final Map<String, Redis> INSTANCES = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(int database) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(64);
        pool = new JedisPool(config, System.getProperty("redis.host", "127.0.0.1"),
                Integer.getInteger("redis.port", Protocol.DEFAULT_PORT), Protocol.DEFAULT_TIMEOUT, null, database);
    }

    public static Redis use() { return use("group1_db0"); }

    public static Redis use(String name) {
        return INSTANCES.computeIfAbsent(name,
                key -> new Redis(Integer.parseInt(key.substring(key.lastIndexOf("db") + 2))));
    }

    /** A pooled connection; close() gives it back. */
    public Jedis getJedis() { return pool.getResource(); }

    public String hget(String key, String field) {
        try (Jedis jedis = getJedis()) {
            return jedis.hget(key, field);
        }
    }
}
