/*
 * Wraps a single-server Redisson client for reading and writing values and for running an action
 * under a distributed lock. The client is created in the constructor and shut down when the bean
 * is destroyed.
 */
package com.af.v4.system.common.redis;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Redis 服务
 */
@Service
public class RedisService {
    private static final String LOCK_SUFFIX = "@Lock";

    private final RedissonClient client;

    public RedisService(@Value("${system.redis.address}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        this.client = Redisson.create(config);
    }

    public Object get(String key) {
        return client.getBucket(key).get();
    }

    public void set(String key, Object value) {
        client.getBucket(key).set(value);
    }

    public void set(String key, Object value, long seconds) {
        // The value expires after the given number of seconds.
        client.getBucket(key).set(value, Duration.ofSeconds(seconds));
    }

    /**
     * 加分布式锁执行，锁在独立的键上
     *
     * @param waitSeconds  最长等待秒数，0 为不等待
     * @param leaseSeconds 锁自动释放秒数
     * @throws InterruptedException 未在等待时间内获得锁
     */
    public <T> T lock(String key, long waitSeconds, long leaseSeconds, Supplier<T> action)
            throws InterruptedException {
        // The suffix keeps the lock off the key itself, so a value stored under that key is
        // untouched; for example, LogicData@busy-1 locks LogicData@busy-1@Lock.
        RLock lock = client.getLock(key + LOCK_SUFFIX);
        // With waitSeconds 0, a lock held elsewhere fails at once; the lease frees the lock after
        // leaseSeconds even if the action is still running.
        if (!lock.tryLock(waitSeconds, leaseSeconds, TimeUnit.SECONDS)) {
            throw new InterruptedException("获取锁失败：" + key);
        }
        try {
            return action.get();
        } finally {
            // Unlocking in finally means an action that throws still releases the lock.
            lock.unlock();
        }
    }

    @PreDestroy
    public void shutdown() {
        client.shutdown();
    }
}
