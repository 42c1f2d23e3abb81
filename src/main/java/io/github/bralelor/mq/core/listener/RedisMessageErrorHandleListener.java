/*
 * Listener that also receives errors through the RedisMqErrorHandler callbacks it inherits.
 */
package io.github.bralelor.mq.core.listener;

import io.github.bralelor.mq.core.RedisMqErrorHandler;

public interface RedisMessageErrorHandleListener<T> extends RedisMessageListener<T>, RedisMqErrorHandler {


}
