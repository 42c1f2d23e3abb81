/*
 * Listener that delegates to another listener and exposes that wrapped target.
 */
package io.github.bralelor.mq.core.wrapper;

import io.github.bralelor.mq.core.listener.RedisMessageListener;

public interface RedisMessageListenerWrapper<T> extends RedisMessageListener<T> {

    RedisMessageListener<T> getTarget();

}
