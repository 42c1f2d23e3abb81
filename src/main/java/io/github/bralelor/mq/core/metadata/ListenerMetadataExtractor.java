/*
 * Describes a listener's metadata; the default methods build a consumer name from the listener's
 * simple class name and its method name.
 */
package io.github.bralelor.mq.core.metadata;

import java.lang.reflect.Method;

/**
 * <p>
 * 元信息抽取器
 * </p>
 */
public interface ListenerMetadataExtractor {

    Class<?> getParamClass();

    Class<?> getRealParamClass();

    Object getListenerObj();

    Method getListenerMethod();

    String topicName();

    String groupName();

    int batchSize();

    int consumerSize();

    boolean autoAck();

    default String getConsumerName() {
        // For example, an OrderListener whose method is onMessage gives
        // "OrderListener::onMessage".
        return getListenerClassName() + "::" + getListenerMethodName();
    }

    default String getListenerMethodName() {
        return getListenerMethod().getName();
    }

    default String getListenerClassName() {
        return getListenerObj().getClass().getSimpleName();
    }
}
