/*
 * Supplies the Spring beans the integration tests boot, plus static helpers that share a separate
 * StringRedisTemplate on the same Redis server. A test calls start to clear its topics and start a
 * context. It then polls through await, using pending, size and record to watch the streams until
 * the listeners' effects appear.
 */
package io.github.bralelor.mq;

import io.github.bralelor.mq.core.RedisMqListenerContainer;
import io.github.bralelor.mq.serializer.JacksonRedisMqSerializer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The beans an application declares, on the Redis server at localhost and -Dredis.port (6379).
 */
@Configuration
public class TestRedisConfig {

    static final int PORT = Integer.getInteger("redis.port", 6379);
    /** The tests' own connection, for setting up and checking streams beside the context. */
    static final LettuceConnectionFactory FACTORY = openConnectionFactory(PORT);
    static final StringRedisTemplate REDIS = new StringRedisTemplate(FACTORY);

    private static LettuceConnectionFactory openConnectionFactory(int port) {
        LettuceConnectionFactory factory = new LettuceConnectionFactory("localhost", port);
        // Outside a context nothing else calls afterPropertiesSet, and the factory cannot hand out
        // connections until it has run; the bean below is left to the context to initialise.
        factory.afterPropertiesSet();
        return factory;
    }

    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        return new LettuceConnectionFactory("localhost", PORT);
    }

    @Bean
    public static RedisMqListenerContainer redisMqListenerContainer(RedisConnectionFactory connectionFactory) {
        RedisMqListenerContainer container = new RedisMqListenerContainer(connectionFactory);
        // Replaces the container's serializer so that bodies the default refuses, such as Order,
        // can still be converted.
        container.setMessageSerializer(new JacksonRedisMqSerializer());
        return container;
    }

    /** Deletes the topics, then starts a context with this configuration and the given beans. */
    static AnnotationConfigApplicationContext start(List<String> topics, Class<?>... beans) {
        // Removes records and consumer groups left in these streams by earlier runs before any
        // listener attaches.
        REDIS.delete(topics);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(TestRedisConfig.class);
        // All classes must be registered before refresh, which creates the beans.
        context.register(beans);
        context.refresh();
        return context;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                // fail throws, so the loop ends here rather than running past the deadline.
                fail("condition not met in 10 s");
            }
            Thread.sleep(50);
        }
    }

    static long pending(String topic, String group) {
        return REDIS.opsForStream().pending(topic, group).getTotalPendingMessages();
    }

    static long size(String topic) {
        Long size = REDIS.opsForStream().size(topic);
        // A null length counts as an empty stream.
        return size == null ? 0 : size;
    }

    static Map<Object, Object> record(String topic, String id) {
        // A closed range from id to id matches at most that one record; if the record is absent,
        // get(0) throws.
        return REDIS.opsForStream().range(topic, Range.closed(id, id)).get(0).getValue();
    }

    /**
     * Public fields and a public no-arg constructor, used by the JSON round trip in
     * SerializerTest.
     */
    public static class Order {
        public String item;
        public int count;

        public Order() {
        }

        public Order(String item, int count) {
            this.item = item;
            this.count = count;
        }
    }
}
