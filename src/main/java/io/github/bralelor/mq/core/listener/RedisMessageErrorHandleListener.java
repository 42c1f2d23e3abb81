package io.github.bralelor.mq.core.listener;

import io.github.bralelor.mq.core.MessageErrorHandler;

/**
 * A listener that also handles its own processing errors.
 */
public interface RedisMessageErrorHandleListener<T> extends RedisMessageListener<T>, MessageErrorHandler {


}
