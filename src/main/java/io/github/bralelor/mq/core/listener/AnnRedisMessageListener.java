/*
 * Annotation-driven listener that combines concurrency and error handling, and reports the
 * resolved body class.
 */
package io.github.bralelor.mq.core.listener;

public interface AnnRedisMessageListener extends ConcurrentRedisMessageListener<Object>, RedisMessageErrorHandleListener<Object> {

    Class<?> getParameterizedType();
}
