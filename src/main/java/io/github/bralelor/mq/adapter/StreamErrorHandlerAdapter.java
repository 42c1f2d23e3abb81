/*
 * Lets a Spring ErrorHandler slot report to a RedisMqErrorHandler, forwarding each throwable.
 */
package io.github.bralelor.mq.adapter;

import io.github.bralelor.mq.core.RedisMqErrorHandler;

import org.springframework.util.ErrorHandler;

/**
 * StreamErrorHandlerAdapter
 * @see RedisMqErrorHandler
 * @see ErrorHandler
 */
public class StreamErrorHandlerAdapter implements ErrorHandler {

    private final RedisMqErrorHandler errorHandler;

    public StreamErrorHandlerAdapter(RedisMqErrorHandler redisMqErrorHandler) {
        this.errorHandler = redisMqErrorHandler;
    }

    @Override
    public void handleError(Throwable t) {
        // No message content is known at this point, so null is passed as the content.
        this.errorHandler.onError(null, t);
    }
}
