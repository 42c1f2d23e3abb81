/*
 * Integration tests against Redis, started through TestRedisConfig, that check where failures go.
 * A listener exception reaches the error handler bean the annotation names, or otherwise a line on
 * standard error, and either way the record stays pending in its group. A listener bean that also
 * implements RedisMqErrorHandler receives deserialize failures and stream read errors itself.
 */
package io.github.bralelor.mq;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.DefaultRedisMqPublisher;
import io.github.bralelor.mq.core.RedisMqErrorHandler;
import io.github.bralelor.mq.entity.MqContent;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

import static io.github.bralelor.mq.TestRedisConfig.FACTORY;
import static io.github.bralelor.mq.TestRedisConfig.REDIS;
import static io.github.bralelor.mq.TestRedisConfig.await;
import static io.github.bralelor.mq.TestRedisConfig.pending;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ErrorHandlingTest {

    /**
     * Default serializer, used here for plain string payloads.
     */
    private static final DefaultRedisMqPublisher PUBLISHER = new DefaultRedisMqPublisher(RedisMqSerializer.DEFAULT, FACTORY);

    /** Records each error as its content and throwable. */
    static class RecordingHandler implements RedisMqErrorHandler {
        final BlockingQueue<List<Object>> errors = new LinkedBlockingQueue<>();

        @Override
        public void onError(String content, Throwable err) {
            // Arrays.asList rather than List.of, because a stream read error arrives with null
            // content and List.of rejects nulls.
            errors.add(Arrays.asList(content, err));
        }
    }

    static class FailingListeners {
        @Bean
        RecordingHandler failures() {
            return new RecordingHandler();
        }

        /**
         * The handler is found by bean name, here the factory method name failures.
         */
        @RedisMqListener(topic = "test:error:named", errorHandler = "failures")
        void onNamed(String body) {
            throw new IllegalStateException("named " + body);
        }

        /**
         * No handler is named, so the failure is only logged, with topic, group and content in the
         * line.
         */
        @RedisMqListener(topic = "test:error:default", groupName = "loggers")
        void onDefault(String body) {
            throw new IllegalStateException("default " + body);
        }
    }

    @Test
    void listenerExceptionGoesToNamedHandlerElseIsLoggedAndRecordIsNotAcked() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Standard error is swapped for an auto-flushing buffer so that await sees the logged line
        // as soon as it is written; finally restores it for later tests.
        System.setErr(new PrintStream(logged, true));
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(
                List.of("test:error:named", "test:error:default"), FailingListeners.class)) {
            PUBLISHER.publish("test:error:named", "a");
            List<Object> error = context.getBean(RecordingHandler.class).errors.poll(10, TimeUnit.SECONDS);
            assertEquals("a", error.get(0));
            assertEquals("named a", ((Throwable) error.get(1)).getMessage());
            // One pending entry, since the exception skipped the auto ack; a listener with no
            // groupName uses the group default.
            assertEquals(1, pending("test:error:named", "default"));

            PUBLISHER.publish("test:error:default", "b");
            await(() -> logged.toString().contains("topicName: test:error:default, groupName: loggers, content: b"));
            assertEquals(1, pending("test:error:default", "loggers"));
        } finally {
            System.setErr(err);
        }
    }

    /**
     * One bean is both listener and error handler; its Long body type makes the payload abc fail
     * to deserialize.
     */
    static class SelfHandlingListener extends RecordingHandler
            implements io.github.bralelor.mq.core.listener.RedisMqListener<Long> {

        @Override
        public void onMessage(MqContent<Long> mqContent) {
        }

        @Override
        public String topicName() {
            return "test:error:self";
        }

        @Override
        public String groupName() {
            return "self";
        }
    }

    @Test
    void deserializingAndStreamErrorsGoToListenerThatHandlesErrors() throws Exception {
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(
                List.of("test:error:self"), SelfHandlingListener.class)) {
            BlockingQueue<List<Object>> errors = context.getBean(SelfHandlingListener.class).errors;
            PUBLISHER.publish("test:error:self", "abc");
            List<Object> error = errors.poll(10, TimeUnit.SECONDS);
            assertEquals("abc", error.get(0));
            assertInstanceOf(NumberFormatException.class, error.get(1));

            // A read of a group that no longer exists fails in the stream container.
            REDIS.opsForStream().destroyGroup("test:error:self", "self");
            // The container's error handler passes null content and an exception whose cause
            // carries the Redis NOGROUP reply.
            error = errors.poll(10, TimeUnit.SECONDS);
            assertNull(error.get(0));
            assertTrue(((Throwable) error.get(1)).getCause().getMessage().startsWith("NOGROUP"));
        }
    }
}
