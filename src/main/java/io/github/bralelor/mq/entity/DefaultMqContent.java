/*
 * Carries one handled record's id, topic, group and deserialized body to the listener; every field
 * is final and is set by ListenerInvoker.
 */
package io.github.bralelor.mq.entity;

import io.github.bralelor.mq.core.RedisMqOperation;
import io.github.bralelor.mq.core.RedisMqPublisher;

/**
 * One received message; ack and publish go through the operation that delivered it.
 */
public class DefaultMqContent<V> implements MqContent<V> {

    private final String id;
    private final String topic;
    private final String groupName;
    private final V body;
    private final RedisMqOperation redisMqOperation;

    public DefaultMqContent(String id, String topic, String groupName, V body, RedisMqOperation redisMqOperation) {
        this.id = id;
        this.topic = topic;
        this.groupName = groupName;
        this.body = body;
        this.redisMqOperation = redisMqOperation;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String groupName() {
        return groupName;
    }

    @Override
    public String topic() {
        return topic;
    }

    @Override
    public boolean ack() {
        // Acks only for the stored group; ListenerContainerTest shows the record stays in the
        // stream while another group has not read it.
        return redisMqOperation.ack(topic, groupName, id);
    }

    @Override
    public V getBody() {
        return body;
    }

    @Override
    public RedisMqPublisher getPublisher() {
        // The operation itself is the publisher, which is how PublisherTest's forwarding listener
        // publishes.
        return redisMqOperation;
    }
}
