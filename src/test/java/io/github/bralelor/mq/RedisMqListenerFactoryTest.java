/*
 * Checks RedisMqListenerFactory on a plain Spring context without Redis. The factory turns each
 * annotated method into one RedisMessageListener, passing the whole Message to a Message parameter
 * and only the body to any other. A listener whose annotation names an error handler forwards
 * onError to that bean.
 */
package io.github.bralelor.mq;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.RedisMqPublisher;
import io.github.bralelor.mq.core.listener.RedisMessageListener;
import io.github.bralelor.mq.core.wrapper.DefaultRedisMessageListenerWrapper;
import io.github.bralelor.mq.entity.Message;
import io.github.bralelor.mq.factory.RedisMqListenerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class RedisMqListenerFactoryTest {

    /** Public, since this version's factory invokes only accessible methods. */
    public static class Listeners {
        /**
         * A plain list is enough because the listeners are called on the test thread.
         */
        final List<Object> received = new ArrayList<>();

        @Bean
        ErrorHandlingTest.RecordingHandler handler() {
            return new ErrorHandlingTest.RecordingHandler();
        }

        /**
         * Names the bean created by the handler method above.
         */
        @RedisMqListener(topic = "a-message", errorHandler = "handler")
        public void onMessage(Message<String> message) {
            received.add(message);
        }

        @RedisMqListener(topic = "b-body")
        public void onBody(String body) {
            received.add(body);
        }
    }

    /** A message as the other version's container would hand it in. */
    static class TextMessage implements Message<Object> {
        /**
         * Fixed values, with the topic of the first listener.
         */
        @Override
        public String id() {
            return "1-0";
        }

        @Override
        public String groupName() {
            return "default";
        }

        @Override
        public String topic() {
            return "a-message";
        }

        @Override
        public boolean ack() {
            return false;
        }

        @Override
        public Object getBody() {
            return "text";
        }

        @Override
        public RedisMqPublisher getPublisher() {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void factoryGivesOneListenerPerAnnotatedMethod() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Listeners.class)) {
            Listeners bean = context.getBean(Listeners.class);
            List<RedisMessageListener<?>> listeners = RedisMqListenerFactory.of(context).parseAnnotation(bean);
            // Sorted by topic so that a-message comes first and b-body second, whatever order the
            // factory returns them in.
            listeners.sort(Comparator.comparing(RedisMessageListener::topicName));
            assertEquals(2, listeners.size());

            TextMessage message = new TextMessage();
            RedisMessageListener<Object> onMessage = (RedisMessageListener<Object>) listeners.get(0);
            // The first call goes through DefaultRedisMessageListenerWrapper with null as its
            // second argument; the second goes straight to the listener.
            new DefaultRedisMessageListenerWrapper<>(onMessage, null).onMessage(message);
            ((RedisMessageListener<Object>) listeners.get(1)).onMessage(message);
            // onMessage stored the message itself, while onBody stored only its body text.
            assertEquals(List.of(message, "text"), bean.received);

            IllegalStateException failure = new IllegalStateException();
            ((io.github.bralelor.mq.core.RedisMqErrorHandler) onMessage).onError("text", failure);
            // assertSame shows the same throwable reached the named bean; poll needs no timeout
            // because the call was synchronous.
            assertSame(failure, context.getBean(ErrorHandlingTest.RecordingHandler.class).errors.poll().get(1));
        }
    }
}
