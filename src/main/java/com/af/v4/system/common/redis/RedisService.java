/*
 * Static helpers over a Redisson client for JSON-encoded values, hashes, distributed locks and key
 * deletion. Spring constructs the bean and injects the client into a static field that every
 * method shares, so the static calls work only after that bean exists. Values go through buckets
 * with the Jackson JSON codec. Hashes use the client's default codec, so one key read through both
 * method groups may decode differently.
 */
package com.af.v4.system.common.redis;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Redis 服务
 *
 */
@Component
public class RedisService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisService.class);

    /**
     * Overwritten by each construction, so the last instance built wins; it stays null until then,
     * and earlier calls throw NullPointerException.
     */
    private static RedissonClient INNER_REDISSON_CLIENT;

    public RedisService(RedissonClient redissonClient) {
        INNER_REDISSON_CLIENT = redissonClient;
    }

    // 设置值
    // *************************************************************************************

    public static <T> void set(String key, T value) {
        set(key, value, -1);
    }

    public static <T> void set(String key, T value, Object timeoutSec) {
        // Parsed from the string form, so 30, 30L or "30" all give 30 seconds; a non-numeric value
        // throws NumberFormatException before anything is written.
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        RBucket<T> rBucket = INNER_REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE);
        // Zero or negative, including the -1 default, stores the value with no expiry.
        if (timeoutSecValue > 0) {
            rBucket.set(value, Duration.ofSeconds(timeoutSecValue));
        } else {
            rBucket.set(value);
        }
    }

    // 设置哈希
    // *************************************************************************************

    public static <T> void setHash(String hashKey, Map<String, T> value) {
        setHash(hashKey, value, -1);
    }

    public static <T> void setHash(String hashKey, Map<String, T> value, Object timeoutSec) {
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        RMap<String, T> rMap = INNER_REDISSON_CLIENT.getMap(hashKey);
        rMap.putAll(value);
        // The expiry is set after putAll and covers the whole hash, including fields that were
        // there before this call.
        if (timeoutSecValue > 0) {
            rMap.expire(Duration.ofSeconds(timeoutSecValue));
        }
    }

    // 获取哈希
    // *************************************************************************************

    public static JSONObject getHash(String hashKey) {
        // Copies every entry of the hash into a new JSONObject; a missing hash gives an empty
        // object.
        return new JSONObject(INNER_REDISSON_CLIENT.getMap(hashKey));
    }

    public static <T> T getHash(String hashKey, String key) {
        RMap<String, T> map = INNER_REDISSON_CLIENT.getMap(hashKey);
        return map.get(key);
    }

    // 设置哈希的字段
    // *************************************************************************************

    public static <T> void setHashKey(String hashKey, String key, T value) {
        RMap<String, T> map = INNER_REDISSON_CLIENT.getMap(hashKey);
        map.put(key, value);
    }

    public static void deleteHashKey(String hashKey, String key) {
        INNER_REDISSON_CLIENT.getMap(hashKey).remove(key);
    }

    public static Boolean hasHashKey(String hashKey, String key) {
        return INNER_REDISSON_CLIENT.getMap(hashKey).containsKey(key);
    }

    // 使用Redis分布式实现锁
    // *************************************************************************************

    public static void lock(String key, Runnable runnable) {
        // Defaults: wait up to 10 seconds to acquire, then hold for at most 20 seconds.
        lock(key, 10, 20, runnable);
    }

    public static void lock(String key, Integer waitTime, Integer leaseTime, Runnable runnable) {
        lock(key, waitTime, leaseTime, () -> {
            runnable.run();
            return null;
        });
    }

    public static <T> T lock(String key, Supplier<T> supplier) {
        return lock(key, 10, 20, supplier);
    }

    public static <T> T lock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier) {
        // The prefix keeps lock keys apart from data keys with the same name.
        RLock lock = INNER_REDISSON_CLIENT.getLock("LOCK-" + key);
        try {
            // The lease expires even while the supplier is still running: with the defaults, a
            // 25-second task loses the lock after 20 seconds.
            boolean isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
            if (!isLock) {
                throw new RuntimeException("操作失败，该数据受锁保护中。");
            }
            // Exceptions from the supplier propagate unchanged, but the finally block still
            // releases the lock.
            return supplier.get();
        } catch (InterruptedException e) {
            throw new RuntimeException("锁" + lock.getName() + "获取失败", e);
        } finally {
            // Unlocking is skipped when tryLock failed or the lease already expired, because
            // unlocking a lock this thread no longer holds would throw.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    // 其他操作
    // *************************************************************************************

    public static <T> T get(String key) {
        RBucket<T> bucket = INNER_REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE);
        return bucket.get();
    }

    public static boolean hasKey(String key) {
        return INNER_REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
    }

    public static void delete(String key) {
        INNER_REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE).delete();
    }

    public static void deleteList(Iterable<Object> keys) {
        // Each element is turned into a key with toString and deleted as a bucket, one call per
        // key.
        keys.forEach(item -> RedisService.delete(item.toString()));
    }

    public static void deleteList(JSONArray keys) {
        // toList converts the array into plain Java objects so the Iterable overload can take it.
        deleteList(keys.toList());
    }

}
