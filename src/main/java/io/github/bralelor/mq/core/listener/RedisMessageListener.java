/*
 * Consumer contract that handles each message of one topic and group; by default it uses batch
 * size 1, one consumer and automatic acknowledgement.
 */
package io.github.bralelor.mq.core.listener;

import io.github.bralelor.mq.entity.Message;

public interface RedisMessageListener<V> {

    void onMessage(Message<V> message);

    String topicName();

    String groupName();

    default int batchSize() {
        return 1;
    }

    default int groupSize() {
        return 1;
    }

    default boolean autoAck() {
        return true;
    }
}
