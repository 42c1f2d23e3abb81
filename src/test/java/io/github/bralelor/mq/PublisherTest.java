/*
 * Checks the record layout the publisher writes, and that a listener can publish from inside its
 * handler. A new object is serialized into payload with deliveryCount 1, while a MsgDeliver is
 * written with its content unchanged and its count plus one.
 */
package io.github.bralelor.mq;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.DefaultRedisMqPublisher;
import io.github.bralelor.mq.entity.MqContent;
import io.github.bralelor.mq.entity.MsgDeliver;
import io.github.bralelor.mq.serializer.JacksonRedisMqSerializer;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static io.github.bralelor.mq.TestRedisConfig.FACTORY;
import static io.github.bralelor.mq.TestRedisConfig.REDIS;
import static io.github.bralelor.mq.TestRedisConfig.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PublisherTest {

    @Test
    void publishAddsPayloadWithDeliveryCountAndRepublishesMsgDeliverWithNextCount() {
        // Starts from an empty stream so the ids read back belong to this test.
        REDIS.delete("test:publish");
        DefaultRedisMqPublisher publisher = new DefaultRedisMqPublisher(new JacksonRedisMqSerializer(), FACTORY);

        String id = publisher.publish("test:publish", new TestRedisConfig.Order("book", 2));
        // Both fields are strings; the Order body is stored as its JSON.
        assertEquals(Map.of("payload", "{\"item\":\"book\",\"count\":2}", "deliveryCount", "1"), record("test:publish", id));

        String again = publisher.publish("test:publish", new MsgDeliver(id, "x", "4"));
        // x is stored as given and the count goes from 4 to 5.
        assertEquals(Map.of("payload", "x", "deliveryCount", "5"), record("test:publish", again));
    }

    static class Forwarder {
        @RedisMqListener(topic = "test:forward:in")
        void onMessage(MqContent<String> content) {
            // Publishes through the content's publisher, so the receiver on the out topic gets an
            // Order whose item is the incoming body.
            content.getPublisher().publish("test:forward:out", new TestRedisConfig.Order(content.getBody(), 1));
        }
    }

    static class ForwardedReceiver {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @RedisMqListener(topic = "test:forward:out")
        void onMessage(TestRedisConfig.Order order) {
            received.add(order.item);
        }
    }

    @Test
    void listenerPublishesThroughItsContent() throws Exception {
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(
                List.of("test:forward:in", "test:forward:out"), Forwarder.class, ForwardedReceiver.class)) {
            new DefaultRedisMqPublisher(RedisMqSerializer.DEFAULT, FACTORY).publish("test:forward:in", "hi");
            // hi passes through both listeners: in as a string, out as the item of an Order.
            assertEquals("hi", context.getBean(ForwardedReceiver.class).received.poll(10, TimeUnit.SECONDS));
        }
    }
}
