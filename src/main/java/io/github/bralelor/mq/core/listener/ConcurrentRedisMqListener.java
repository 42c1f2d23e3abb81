package io.github.bralelor.mq.core.listener;

import java.util.concurrent.ExecutorService;

public interface ConcurrentRedisMqListener<T> extends RedisMqListener<T> {

    /**
     * True when the listener created its executor itself, so whoever runs it must shut the pool
     * down.
     */
    boolean poolNeedClose();

    /**
     * The pool that handles messages, or null to handle them on the consumer thread.
     */
    ExecutorService executor();

}
