/*
 * Integration tests run the static RedisService calls against a live Redis server reached through
 * the context that RedisServiceExample builds. start must run before any test, since it opens that
 * context and keeps the RedissonClient so tests can read expiries and hash state directly. Every
 * key carries the class-name prefix, which lets stop delete them all by pattern before closing the
 * context. The lock test uses two semaphores to hold a lock on another thread and check that a
 * zero-wait attempt fails while the lock is held.
 */
package com.af.v4.system.common.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class RedisServiceTest {

    private static final String KEY = "RedisServiceTest:";

    private static AnnotationConfigApplicationContext context;

    private static RedissonClient client;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(RedisServiceExample.class);
        client = context.getBean(RedissonClient.class);
    }

    @AfterAll
    static void stop() {
        // Wildcards on both sides of the prefix match keys left by any test, including keys a
        // failed assertion never got to delete.
        client.getKeys().deleteByPattern("*" + KEY + "*");
        context.close();
    }

    /**
     * Redisson reports -1 for a key that exists without expiry and -2 for a missing key, so
     * comparing against -1 tells "no expiry" apart from "gone".
     */
    private static long ttl(String key) {
        return client.getBucket(key).remainTimeToLive();
    }

    @Test
    void values() {
        RedisService.set(KEY + "plain", "v");
        assertEquals("v", RedisService.get(KEY + "plain"));
        assertTrue(RedisService.hasKey(KEY + "plain"));
        // A two-argument set stores the key with no expiry.
        assertEquals(-1, ttl(KEY + "plain"));

        RedisService.set(KEY + "number", 1, 30);
        assertTrue(ttl(KEY + "number") > 0);
        // The expiry may be given as a string: "30" is parsed like the int 30, while "abc" below
        // throws NumberFormatException.
        RedisService.set(KEY + "text", 2, "30");
        assertTrue(ttl(KEY + "text") > 0);
        // An expiry of 0 stores the key without expiry, replacing the 30 set just above, so the
        // TTL reads -1.
        RedisService.set(KEY + "text", 3, 0);
        assertEquals(-1, ttl(KEY + "text"));

        assertThrows(NumberFormatException.class, () -> RedisService.set(KEY + "bad", 4, "abc"));
    }

    @Test
    void delete() {
        RedisService.set(KEY + "one", 1);
        RedisService.delete(KEY + "one");
        assertFalse(RedisService.hasKey(KEY + "one"));

        RedisService.set(KEY + "a", 1);
        RedisService.set(KEY + "b", 2);
        RedisService.deleteList(new JSONArray(List.of(KEY + "a", KEY + "b")));
        assertFalse(RedisService.hasKey(KEY + "a") || RedisService.hasKey(KEY + "b"));

        RedisService.set(KEY + "c", 3);
        RedisService.set(KEY + "d", 4);
        // deleteList accepts a plain List as well as a JSONArray.
        RedisService.deleteList(List.<Object>of(KEY + "c", KEY + "d"));
        assertFalse(RedisService.hasKey(KEY + "c") || RedisService.hasKey(KEY + "d"));
    }

    @Test
    void hashes() {
        Map<String, Object> value = new HashMap<>();
        value.put("name", "n");
        value.put("size", 2);
        RedisService.setHash(KEY + "hash", value, 30);
        // getHash returns a JSON object, and toMap turns it back into a map that equals the one
        // written, including the integer size.
        assertEquals(value, RedisService.getHash(KEY + "hash").toMap());
        assertEquals("n", RedisService.getHash(KEY + "hash", "name"));
        assertTrue(client.getMap(KEY + "hash").remainTimeToLive() > 0);
    }

    @Test
    void hashFields() {
        RedisService.setHashKey(KEY + "fields", "f", "v");
        assertTrue(RedisService.hasHashKey(KEY + "fields", "f"));
        RedisService.deleteHashKey(KEY + "fields", "f");
        assertFalse(RedisService.hasHashKey(KEY + "fields", "f"));
    }

    @Test
    void lock() throws InterruptedException {
        String key = KEY + "lock";
        assertEquals("result", RedisService.lock(key, () -> "result"));
        AtomicBoolean ran = new AtomicBoolean();
        RedisService.lock(key, () -> ran.set(true));
        assertTrue(ran.get());

        // another thread holds the key until released
        Semaphore held = new Semaphore(0);
        Semaphore release = new Semaphore(0);
        // The other thread takes the lock, signals held, then blocks on release, so the lock stays
        // taken until the main thread lets it go.
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> RedisService.lock(key, () -> {
            held.release();
            release.acquireUninterruptibly();
        }));
        held.acquire();
        // With 0 and 5, this overload fails at once instead of waiting while the other thread
        // holds the key, and the exception carries the lock-protected message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> RedisService.lock(key, 0, 5, () -> "no"));
        assertEquals("操作失败，该数据受锁保护中。", e.getMessage());
        release.release();
        other.join();
        // After release and join, the lock is free, so the same call now runs the task.
        assertEquals("again", RedisService.lock(key, 0, 5, () -> "again"));
    }
}
