/*
 * Runs one listener on a Spring Data Redis stream container that is built anew on each start.
 * Start asks the operation to create the consumer group, then reads the batch size, consumer
 * count, group, consumer name and topic from the operation's metadata extractor. It registers that
 * many consumers, and they all share one StreamListenerAdapter wrapping one ListenerInvoker. Stop
 * and isRunning delegate to the Spring container, so stop needs a prior start because the field is
 * only assigned there; transferPendingMsg only forwards to the operation.
 */
package io.github.bralelor.mq.core.container;

import io.github.bralelor.mq.adapter.StreamErrorHandlerAdapter;
import io.github.bralelor.mq.adapter.StreamListenerAdapter;
import io.github.bralelor.mq.core.RedisMqOperation;
import io.github.bralelor.mq.core.invoker.ListenerInvoker;
import io.github.bralelor.mq.core.listener.RedisMqListener;
import io.github.bralelor.mq.core.metadata.ListenerMetadataExtractor;

import java.time.Duration;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.data.redis.stream.StreamMessageListenerContainer;
import org.springframework.data.redis.stream.StreamMessageListenerContainer.StreamMessageListenerContainerOptions;

/**
 * Runs consumerSize consumers of one listener's group in a Spring Data Redis stream container.
 */
public class SpringDataRedisListenerEnvContainer implements ListenerEnvContainer {

    private final RedisMqOperation redisMqOperation;
    private final RedisConnectionFactory connectionFactory;
    private final RedisMqListener<?> listener;
    private final Duration pollTimeout;
    private StreamMessageListenerContainer<String, MapRecord<String, String, String>> container;

    public SpringDataRedisListenerEnvContainer(
            RedisMqOperation redisMqOperation, RedisConnectionFactory connectionFactory,
            RedisMqListener<?> listener, Duration pollTimeout) {
        this.redisMqOperation = redisMqOperation;
        this.connectionFactory = connectionFactory;
        this.listener = listener;
        this.pollTimeout = pollTimeout;
    }

    @Override
    public void start() {
        this.redisMqOperation.createGroupIfAbsent();
        ListenerMetadataExtractor metadata = this.redisMqOperation.getListenerMetadataExtractor();
        // Stream keys, field names and values are all read as UTF-8 strings, which gives
        // MapRecord<String, String, String>. batchSize caps the records one read returns, and read
        // failures inside the container go to the error adapter rather than to the invoker.
        StreamMessageListenerContainerOptions<String, MapRecord<String, String, String>> options =
                StreamMessageListenerContainerOptions.builder()
                        .serializer(StringRedisSerializer.UTF_8)
                        .pollTimeout(this.pollTimeout)
                        .batchSize(metadata.batchSize())
                        .errorHandler(new StreamErrorHandlerAdapter(this.redisMqOperation))
                        .build();
        // A new container replaces the old one on each start, so starting again after stop
        // subscribes again.
        this.container = StreamMessageListenerContainer.create(this.connectionFactory, options);
        StreamListenerAdapter streamListener = new StreamListenerAdapter(new ListenerInvoker(this.redisMqOperation, this.listener));
        for (int i = 0; i < metadata.consumerSize(); i++) {
            // Consumers are told apart by index, e.g. OrderListener::onMessage-0.
            Consumer consumer = Consumer.from(metadata.groupName(), metadata.getConsumerName() + "-" + i);
            // lastConsumed asks only for records never delivered to this group; receive, unlike
            // receiveAutoAck, leaves acking to the invoker.
            this.container.receive(consumer, StreamOffset.create(metadata.topicName(), ReadOffset.lastConsumed()), streamListener);
        }
        this.container.start();
    }

    @Override
    public void stop() {
        this.container.stop();
    }

    @Override
    public boolean isRunning() {
        // False before the first start, when no container exists yet.
        return this.container != null && this.container.isRunning();
    }

    @Override
    public void transferPendingMsg() {
        this.redisMqOperation.transferPendingMsg();
    }
}
