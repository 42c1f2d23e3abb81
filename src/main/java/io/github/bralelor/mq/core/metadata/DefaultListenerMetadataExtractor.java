/*
 * Captures, once at construction, what the consumer side needs about a RedisMqListener. This
 * covers the listener object, its onMessage(MqContent) method found by reflection, the resolved
 * body type, and the topic, group, batch, consumer and ack settings. Each getter returns the
 * stored value, so later changes in what the listener returns are not seen.
 */
package io.github.bralelor.mq.core.metadata;

import io.github.bralelor.mq.core.listener.RedisMqListener;
import io.github.bralelor.mq.entity.MqContent;

import java.lang.reflect.Method;

import org.springframework.core.ResolvableType;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * <p>
 * 默认提取器实现
 * </p>
 *
 */
public class DefaultListenerMetadataExtractor implements ListenerMetadataExtractor {

    private final Class<?> paramClass;
    private final Class<?> realClass;
    private final Object listenerObj;
    private final Method listenerMethod;
    private final String topicName;
    private final String groupName;
    private final int batchSize;
    private final int consumerSize;
    private final boolean autoAck;

    public DefaultListenerMetadataExtractor(RedisMqListener<?> listener) {
        ResolvableType listenerType = ResolvableType.forInstance(listener);
        // Resolves the listener's generic argument against its runtime class, so a class
        // implementing RedisMqListener<Order> yields Order. resolveGeneric returns null when the
        // argument cannot be resolved, as with a raw implementation.
        this.realClass = listenerType.as(RedisMqListener.class).resolveGeneric(0);
        this.listenerObj = listener;
        // findMethod also searches superclasses; if no onMessage taking MqContent exists, the
        // assertion throws IllegalArgumentException and construction fails.
        this.listenerMethod = ReflectionUtils.findMethod(listener.getClass(), "onMessage", MqContent.class);
        Assert.notNull(listenerMethod, "Listener method not found");
        // The declared parameter type stays the MqContent wrapper, while realClass holds the body
        // type inside it.
        this.paramClass = MqContent.class;
        this.topicName = listener.topicName();
        this.groupName = listener.groupName();
        this.batchSize = listener.batchSize();
        this.consumerSize = listener.consumerSize();
        this.autoAck = listener.autoAck();

    }

    @Override
    public Class<?> getParamClass() {
        return paramClass;
    }

    @Override
    public Class<?> getRealParamClass() {
        return realClass;
    }

    @Override
    public Object getListenerObj() {
        return listenerObj;
    }

    @Override
    public Method getListenerMethod() {
        return listenerMethod;
    }

    @Override
    public String topicName() {
        return topicName;
    }

    @Override
    public String groupName() {
        return groupName;
    }

    @Override
    public int batchSize() {
        return batchSize;
    }

    @Override
    public int consumerSize() {
        return consumerSize;
    }

    @Override
    public boolean autoAck() {
        return autoAck;
    }


}
