package io.github.bralelor.mq.core.listener;

import io.github.bralelor.mq.entity.MqContent;

public interface RedisMqListener<T> {

    void onMessage(MqContent<T> mqContent);

    String topicName();

    String groupName();

    /**
     * Defaults are one message per read, one consumer and automatic ack.
     */
    default int batchSize() {
        return 1;
    }

    default int consumerSize() {
        return 1;
    }

    default boolean autoAck() {
        return true;
    }

    /**
     * A pending message re-delivered more times than this is acknowledged and dropped.
     */
    default int retryTimesIfFailed() {
        return 3;
    }
}
