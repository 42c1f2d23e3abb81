/*
 * Decorates a RedisMessageListener by forwarding onMessage and every setting straight to the
 * wrapped listener, so the wrapper behaves exactly like its target. getTarget hands back that
 * wrapped instance.
 */
package io.github.bralelor.mq.core.wrapper;

import io.github.bralelor.mq.core.RedisMqErrorHandler;
import io.github.bralelor.mq.core.listener.RedisMessageListener;
import io.github.bralelor.mq.entity.Message;

public class DefaultRedisMessageListenerWrapper<T> implements RedisMessageListenerWrapper<T> {

    private final RedisMessageListener<T> redisMessageListener;
    private final RedisMqErrorHandler errorHandler;

    /**
     * Both references are stored as given and neither is checked for null.
     */
    public DefaultRedisMessageListenerWrapper(RedisMessageListener<T> redisMessageListener,
                                              RedisMqErrorHandler errorHandler) {
        this.redisMessageListener = redisMessageListener;
        this.errorHandler = errorHandler;
    }

    @Override
    public void onMessage(Message<T> message) {
        redisMessageListener.onMessage(message);
    }

    @Override
    public String topicName() {
        return redisMessageListener.topicName();
    }

    @Override
    public String groupName() {
        return redisMessageListener.groupName();
    }

    @Override
    public int batchSize() {
        return redisMessageListener.batchSize();
    }

    @Override
    public boolean autoAck() {
        return redisMessageListener.autoAck();
    }

    @Override
    public int groupSize() {
        return redisMessageListener.groupSize();
    }

    /**
     * Returns the very instance passed to the constructor, not a copy.
     */
    @Override
    public RedisMessageListener<T> getTarget() {
        return this.redisMessageListener;
    }

}
