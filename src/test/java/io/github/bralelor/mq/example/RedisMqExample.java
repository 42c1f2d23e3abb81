/*
 * Starts a Spring context with a connection factory, a listener container left on its default
 * serializer, and the Greetings bean. It publishes each command-line argument to one stream and
 * waits up to 10 s for the listener to receive them all. If any are missing it exits with status
 * 1.
 */
package io.github.bralelor.mq.example;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.DefaultRedisMqPublisher;
import io.github.bralelor.mq.core.RedisMqListenerContainer;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Publishes each argument to a topic and prints each body that the listener receives.
 * Needs Redis on localhost, at -Dredis.port (default 6379).
 */
public class RedisMqExample {

    private static final String TOPIC = "example:greetings";
    /**
     * Starts with no permits; each delivered body adds one, and main waits for as many permits as
     * it published messages.
     */
    private static final Semaphore RECEIVED = new Semaphore(0);

    @Configuration
    static class ExampleConfig {

        @Bean
        public LettuceConnectionFactory redisConnectionFactory() {
            return new LettuceConnectionFactory("localhost", Integer.getInteger("redis.port", 6379));
        }

        @Bean
        public static RedisMqListenerContainer redisMqListenerContainer(RedisConnectionFactory connectionFactory) {
            return new RedisMqListenerContainer(connectionFactory);
        }

        @Bean
        public Greetings greetings() {
            return new Greetings();
        }
    }

    static class Greetings {

        @RedisMqListener(topic = TOPIC)
        public void onMessage(String body) {
            System.out.println("received: " + body);
            RECEIVED.release();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        boolean all;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
            // Shares the context's connection factory, so publishing reaches the same Redis server
            // the container reads from.
            StringRedisTemplate redisTemplate = new StringRedisTemplate(context.getBean(RedisConnectionFactory.class));
            // The publisher is built by hand here rather than taken from the context.
            DefaultRedisMqPublisher publisher = new DefaultRedisMqPublisher(RedisMqSerializer.DEFAULT, redisTemplate);
            for (String arg : args) {
                publisher.publish(TOPIC, arg);
            }
            // With no arguments this asks for zero permits and succeeds at once.
            all = RECEIVED.tryAcquire(args.length, 10, TimeUnit.SECONDS);
            // An acked record is deleted; closing before the acks would leave records pending.
            for (int i = 0; i < 100 && redisTemplate.opsForStream().size(TOPIC) > 0; i++) {
                Thread.sleep(20);
            }
        }
        // Checked after the try block, so the context is already closed when the process exits.
        if (!all) {
            System.out.println("not all messages arrived in 10 s");
            System.exit(1);
        }
    }
}
