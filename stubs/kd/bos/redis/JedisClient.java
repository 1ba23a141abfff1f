package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's kd.bos.redis.JedisClient: keeps its keys in this process's memory.
 */
public class JedisClient {

    private static final Map<String, String> KEYS = new ConcurrentHashMap<>(16);

    public void set(String key, String value) {
        KEYS.put(key, value);
    }

    public String get(String key) {
        return KEYS.get(key);
    }

    public void close() {
    }
}
