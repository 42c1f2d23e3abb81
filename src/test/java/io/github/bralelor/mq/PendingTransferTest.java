/*
 * Checks the pending transfer on one topic whose listener never acks. Four records are read and
 * left pending, then made to look long idle. again, with delivery count 1, comes back as a new
 * record with count 2; too-many, with count 4 above the default retry limit of 3, and invalid,
 * with no count, are dropped. busy stays untouched because its id sits in the handling set, so the
 * stream ends holding just busy and the new again.
 */
package io.github.bralelor.mq;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.DefaultRedisMqPublisher;
import io.github.bralelor.mq.entity.MqContent;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.RedisStreamCommands.XClaimOptions;
import org.springframework.data.redis.connection.stream.MapRecord;

import static io.github.bralelor.mq.TestRedisConfig.FACTORY;
import static io.github.bralelor.mq.TestRedisConfig.REDIS;
import static io.github.bralelor.mq.TestRedisConfig.await;
import static io.github.bralelor.mq.TestRedisConfig.size;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PendingTransferTest {

    private static final String TOPIC = "test:pending";
    /**
     * The Redis set of ids being handled, keyed by topic only.
     */
    private static final String HANDLING = "@__redis-mq:cur-handler-msg-ids:" + TOPIC;

    static class UnackedListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @RedisMqListener(topic = TOPIC, autoAck = false)
        void onMessage(MqContent<String> content) {
            received.add(content.getBody());
        }
    }

    /**
     * Writes raw fields without going through the publisher, so a record can carry any
     * deliveryCount or none.
     */
    private static String add(Map<String, String> fields) {
        return REDIS.opsForStream().add(MapRecord.create(TOPIC, fields)).getValue();
    }

    @Test
    void stalePendingRecordsAreRedeliveredOrDropped() throws Exception {
        // Clears ids left by an earlier run, since ids in this set keep their records from being
        // transferred.
        REDIS.delete(HANDLING);
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(List.of(TOPIC), UnackedListener.class)) {
            BlockingQueue<String> received = context.getBean(UnackedListener.class).received;
            DefaultRedisMqPublisher publisher = new DefaultRedisMqPublisher(RedisMqSerializer.DEFAULT, FACTORY);
            String again = publisher.publish(TOPIC, "again");
            String tooMany = add(Map.of("payload", "too-many", "deliveryCount", "4"));
            String invalid = add(Map.of("payload", "invalid"));
            String busy = publisher.publish(TOPIC, "busy");
            // invalid never reaches the listener, because the invoker reports it as an error and
            // leaves it pending.
            for (String body : List.of("again", "too-many", "busy")) {
                assertEquals(body, received.poll(10, TimeUnit.SECONDS));
            }
            // The invoker takes each id out of the handling set once the listener returns.
            await(() -> REDIS.opsForSet().size(HANDLING) == 0);
            // Marks busy as still being handled after its real handling has finished.
            REDIS.opsForSet().add(HANDLING, busy);
            // Makes the four pending records look idle for 11 minutes.
            REDIS.opsForStream().claim(TOPIC, "default", "claimer",
                    XClaimOptions.minIdle(Duration.ZERO).ids(again, tooMany, invalid, busy).idle(Duration.ofMinutes(11)));

            assertEquals("again", received.poll(10, TimeUnit.SECONDS));
            await(() -> size(TOPIC) == 2);
            Map<String, String> left = REDIS.<String, String>opsForStream().range(TOPIC, Range.unbounded()).stream()
                    .collect(Collectors.toMap(r -> r.getValue().get("payload"), r -> r.getValue().get("deliveryCount")));
            // Both counts are read from the records themselves; again at 2 shows the transfer
            // raised its count by one.
            assertEquals(Map.of("busy", "1", "again", "2"), left);
        } finally {
            REDIS.delete(HANDLING);
        }
    }
}
