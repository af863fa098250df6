/*
 * Builds a Spring context that scans this package and supplies one RedissonClient bean connected
 * to a single Redis server, then runs a demo of RedisService calls against it. main opens the
 * context in try-with-resources, so every static RedisService call runs while the beans exist, and
 * closing it shuts the client down. The demo writes keys with an expiry argument of 60, deletes a
 * list of keys, fills and edits a hash, and runs a task under a lock, printing each result.
 */
package com.af.v4.system.common.redis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 示例：后端的 Spring 配置，扫描本包并提供 RedissonClient
 *
 */
@Configuration
@ComponentScan("com.af.v4.system.common.redis")
public class RedisServiceExample {

    /**
     * destroyMethod makes the context call shutdown on the client when it closes, which releases
     * the client's connections.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient() {
        // redis.address: a system property, or REDIS_ADDRESS in the environment
        String address = System.getProperty("redis.address",
                System.getenv().getOrDefault("REDIS_ADDRESS", "redis://127.0.0.1:6379"));
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RedisServiceExample.class)) {
            RedisService.set("example:value", "hello", 60);
            System.out.println("get: " + RedisService.get("example:value"));

            RedisService.set("example:other", 1);
            // Both keys go in one JSONArray so a single call removes them; the following hasKey is
            // expected to print false.
            RedisService.deleteList(new JSONArray(List.of("example:value", "example:other")));
            System.out.println("hasKey after deleteList: " + RedisService.hasKey("example:value"));

            Map<String, Object> hash = new HashMap<>();
            hash.put("name", "Redis");
            hash.put("port", 6379);
            RedisService.setHash("example:hash", hash, 60);
            System.out.println("getHash: " + RedisService.getHash("example:hash"));
            System.out.println("getHash name: " + RedisService.getHash("example:hash", "name"));

            RedisService.setHashKey("example:hash", "extra", "yes");
            System.out.println("hasHashKey: " + RedisService.hasHashKey("example:hash", "extra"));
            RedisService.deleteHashKey("example:hash", "extra");
            System.out.println("hasHashKey after deleteHashKey: " + RedisService.hasHashKey("example:hash", "extra"));

            // lock returns whatever the supplied task returns, so this prints the lambda's string.
            System.out.println("lock: " + RedisService.lock("example:lock", () -> "ran under lock"));
        }
    }
}
