/*
 * Holds the parts that every Redis operation for one listener shares: a serializer, a publisher,
 * the listener's metadata and an error handler. The constructor takes metadata and error handling
 * from the listener itself when it implements those interfaces; otherwise it wraps the listener
 * with default versions. Publishing and error reporting are delegated, and deserialization targets
 * the listener's real parameter class.
 */
package io.github.bralelor.mq.core;

import io.github.bralelor.mq.core.listener.RedisMqListener;
import io.github.bralelor.mq.core.metadata.DefaultListenerMetadataExtractor;
import io.github.bralelor.mq.core.metadata.ListenerMetadataExtractor;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public abstract class AbstractRedisMqOperation implements RedisMqOperation {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Key prefixes for short Redis locks; the subclass appends the topic, and for group creation
     * the group as well.
     */
    protected final static String LOCK_PREFIX = "@__redis-mq:lock:";

    protected final static String LOCK_PENDING_PREFIX = "@__redis-mq:pending:lock:";

    protected final RedisMqSerializer redisMqSerializer;
    protected final RedisMqErrorHandler errorHandler;
    protected final RedisMqPublisher redisMqPublisher;
    protected final ListenerMetadataExtractor listenerMetadataExtractor;
    protected final RedisMqListener<?> listener;

    public AbstractRedisMqOperation(
            RedisMqSerializer redisMqSerializer,
            RedisMqListener<?> listener,
            RedisMqPublisher redisMqPublisher) {
        Assert.notNull(redisMqSerializer, "messageSerializer can not be null");
        Assert.notNull(listener, "listener can not be null");
        this.redisMqSerializer = redisMqSerializer;
        this.redisMqPublisher = redisMqPublisher;
        this.listener = listener;
        // The extractor must be set before the fallback error handler below, because that handler
        // reads topic and group from it.
        if (listener instanceof ListenerMetadataExtractor) {
            this.listenerMetadataExtractor = (ListenerMetadataExtractor) listener;
        } else {
            this.listenerMetadataExtractor = new DefaultListenerMetadataExtractor(listener);
        }
        if (listener instanceof RedisMqErrorHandler) {
            this.errorHandler = (RedisMqErrorHandler) listener;
        } else {
            this.errorHandler = new DefaultRedisMqErrorHandler(listenerMetadataExtractor.topicName(), listenerMetadataExtractor.groupName());
        }
    }

    @Override
    public String publish(String topic, Object message) {
        return this.redisMqPublisher.publish(topic, message);
    }

    /**
     * first try the default serializer,
     * if the serialization is not supported, then use the configured one
     * @param body serialized message body
     * @return deserialized object
     * @throws Exception if deserialization fails
     */
    @Override
    public Object deserialize(String body) throws Exception {
        Class<?> paramClass = listenerMetadataExtractor.getRealParamClass();
        try {
            // Only UnsupportedOperationException falls back to the configured serializer; any
            // other failure of the default one reaches the caller. For a MqContent<Order>
            // parameter, both serializers target Order.
            return RedisMqSerializer.DEFAULT.deserialize(body, paramClass);
        } catch (UnsupportedOperationException e) {
            return redisMqSerializer.deserialize(body, paramClass);
        }
    }

    @Override
    public ListenerMetadataExtractor getListenerMetadataExtractor() {
        return this.listenerMetadataExtractor;
    }

    @Override
    public void onError(String content, Throwable err) {
        this.errorHandler.onError(content, err);
    }
}
