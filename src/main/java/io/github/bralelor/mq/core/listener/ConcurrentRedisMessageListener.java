/*
 * Listener that runs on its own executor and reports whether it must shut that pool down.
 */
package io.github.bralelor.mq.core.listener;

import java.util.concurrent.ExecutorService;

public interface ConcurrentRedisMessageListener<T> extends RedisMessageListener<T> {

    boolean poolNeedClose();

    ExecutorService executor();

}
