/*
 * A received message: its id, topic and group, a body of type V, a boolean ack call and a
 * publisher.
 */
package io.github.bralelor.mq.entity;

import io.github.bralelor.mq.core.RedisMqPublisher;

/**
 * @param <V> the body type
 */
public interface Message<V> {

    String id();

    String groupName();

    String topic();

    boolean ack();

    V getBody();

    RedisMqPublisher getPublisher();
}
