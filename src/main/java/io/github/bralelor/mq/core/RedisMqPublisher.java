/*
 * Sends a message to a named topic and returns a string result.
 */
package io.github.bralelor.mq.core;

/**
 * send msg
 */
public interface RedisMqPublisher {

    String publish(String topic, Object message);

}
