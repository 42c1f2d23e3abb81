/*
 * Combines acking, publishing and error handling with stream group setup, pending-message transfer
 * and deserialization for one listener.
 */
package io.github.bralelor.mq.core;

import io.github.bralelor.mq.core.metadata.ListenerMetadataExtractor;

import java.util.Set;

public interface RedisMqOperation
        extends RedisMqAck, RedisMqPublisher, RedisMqErrorHandler {

    String SUCCESS = "OK";

    default boolean checkResult(String result) {
        // A null Redis reply gives false.
        return SUCCESS.equals(result);
    }

    void createGroupIfAbsent();

    void transferPendingMsg();

    Set<String> getCurHandleMsgIds();

    Object deserialize(String body) throws Exception;

    ListenerMetadataExtractor getListenerMetadataExtractor();

}
