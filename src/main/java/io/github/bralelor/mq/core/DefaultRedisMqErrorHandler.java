/*
 * Default error handler that writes each failure to the error log, tagged with the topic and group
 * given at construction.
 */
package io.github.bralelor.mq.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultRedisMqErrorHandler implements RedisMqErrorHandler {

    private final static Log log = LogFactory.getLog(DefaultRedisMqErrorHandler.class);
    private final String topicName;
    private final String groupName;

    public DefaultRedisMqErrorHandler(String topicName, String groupName) {
        this.topicName = topicName;
        this.groupName = groupName;
    }

    @Override
    public void onError(String content, Throwable err) {
        // A null content, as sent by StreamErrorHandlerAdapter, prints as null.
        log.error("MQ error message: topicName: " + this.topicName
                + ", groupName: " + this.groupName
                + ", content: " + content, err);
    }
}
