/*
 * Acknowledges one stream entry id for a topic and consumer group.
 */
package io.github.bralelor.mq.core;

public interface RedisMqAck {

    boolean ack(String topic, String groupName, String id);

}
