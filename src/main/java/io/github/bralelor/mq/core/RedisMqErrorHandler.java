/*
 * Receives a failure with its message content, which may be null.
 */
package io.github.bralelor.mq.core;

public interface RedisMqErrorHandler {

    void onError(String content, Throwable err);

}
