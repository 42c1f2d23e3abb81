/*
 * Integration tests of the whole listener container against Redis, each started through
 * TestRedisConfig.start with the topics and bean classes it uses. They cover how the annotated
 * parameter type shapes what a method receives, manual ack through an MqContent parameter, and
 * beans that implement the listener interface. They also cover the executor, consumer size and
 * batch size options, plus the lifecycle: restart after stop, shutting down a listener-owned pool
 * on close and waiting on another instance's group lock. One test checks the annotation factory
 * alone.
 */
package io.github.bralelor.mq;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.DefaultRedisMqPublisher;
import io.github.bralelor.mq.core.RedisMqListenerContainer;
import io.github.bralelor.mq.core.listener.ConcurrentRedisMqListener;
import io.github.bralelor.mq.entity.MqContent;
import io.github.bralelor.mq.factory.RedisMessageListenerFactory;
import io.github.bralelor.mq.serializer.JacksonRedisMqSerializer;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

import static io.github.bralelor.mq.TestRedisConfig.FACTORY;
import static io.github.bralelor.mq.TestRedisConfig.REDIS;
import static io.github.bralelor.mq.TestRedisConfig.await;
import static io.github.bralelor.mq.TestRedisConfig.pending;
import static io.github.bralelor.mq.TestRedisConfig.size;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListenerContainerTest {

    /**
     * Publishes with the default serializer unless a test builds its own publisher.
     */
    private static final DefaultRedisMqPublisher PUBLISHER = new DefaultRedisMqPublisher(RedisMqSerializer.DEFAULT, FACTORY);

    /**
     * Three annotated methods on one bean give three listeners, each on its own topic in group
     * default, all writing to one queue.
     */
    static class BodyListeners {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @RedisMqListener(topic = "test:body:string")
        void onString(String body) {
            received.add(body);
        }

        @RedisMqListener(topic = "test:body:long")
        void onLong(Long body) {
            received.add(body);
        }

        @RedisMqListener(topic = "test:body:pojo")
        void onOrder(TestRedisConfig.Order order) {
            // The payload arrives as an Order because this topic is published with the Jackson
            // serializer; item pen and count 3 become penx3.
            received.add(order.item + "x" + order.count);
        }
    }

    @Test
    void annotatedMethodReceivesBodyAndRecordIsAckedAndDeleted() throws Exception {
        List<String> topics = List.of("test:body:string", "test:body:long", "test:body:pojo");
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(topics, BodyListeners.class)) {
            BlockingQueue<Object> received = context.getBean(BodyListeners.class).received;
            PUBLISHER.publish("test:body:string", "hello");
            assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
            PUBLISHER.publish("test:body:long", 42L);
            // Compared to 42L, so the body must arrive as a Long, not as a String or Integer.
            assertEquals(42L, received.poll(10, TimeUnit.SECONDS));
            new DefaultRedisMqPublisher(new JacksonRedisMqSerializer(), FACTORY)
                    .publish("test:body:pojo", new TestRedisConfig.Order("pen", 3));
            assertEquals("penx3", received.poll(10, TimeUnit.SECONDS));
            for (String topic : topics) {
                // Waits until each record has left both the group's pending list and the stream
                // after its auto ack.
                await(() -> size(topic) == 0 && pending(topic, "default") == 0);
            }
        }
    }

    static class ContentListener {
        final BlockingQueue<MqContent<Long>> received = new LinkedBlockingQueue<>();

        /**
         * autoAck false leaves acking to the method, through its MqContent.
         */
        @RedisMqListener(topic = "test:content", groupName = "manual", autoAck = false)
        void onMessage(MqContent<Long> content) {
            received.add(content);
        }
    }

    static class OverridingListeners extends BodyListeners {
        @Override
        void onString(String body) {
            received.add("override " + body);
        }
    }

    @Test
    void overriddenListenerMethodGivesOneListener() {
        // Three listeners, not four, because the overriding onString counts once; the factory gets
        // a null context here, and no annotation on this bean names a bean.
        assertEquals(3, RedisMessageListenerFactory.of(null).parseAnnotation(new OverridingListeners()).size());
    }

    @Test
    void contentParameterStaysPendingUntilAckAndAckKeepsRecordForGroupThatHasNotReadIt() throws Exception {
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(List.of("test:content"), ContentListener.class)) {
            // A second group reading from 0-0 has not yet read the record, so the ack below must
            // keep the record in the stream.
            REDIS.opsForStream().createGroup("test:content", ReadOffset.from("0-0"), "late");
            String id = PUBLISHER.publish("test:content", 7L);
            MqContent<Long> content = context.getBean(ContentListener.class).received.poll(10, TimeUnit.SECONDS);
            assertEquals(List.of(id, "test:content", "manual", 7L),
                    List.of(content.id(), content.topic(), content.groupName(), content.getBody()));
            // Gives an auto ack time to happen, so one pending entry afterwards shows none did.
            Thread.sleep(300);
            assertEquals(1, pending("test:content", "manual"));

            assertTrue(content.ack());
            assertEquals(0, pending("test:content", "manual"));
            // One record is left: the manual group acked it, but late still has it unread.
            assertEquals(1, size("test:content"));
        }
    }

    /**
     * Implements the interface directly, so the defaults of one consumer, batch size one and auto
     * ack apply; the auto ack is why the stream ends empty.
     */
    static class InterfaceListener implements io.github.bralelor.mq.core.listener.RedisMqListener<String> {
        final BlockingQueue<MqContent<String>> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(MqContent<String> mqContent) {
            received.add(mqContent);
        }

        @Override
        public String topicName() {
            return "test:interface";
        }

        @Override
        public String groupName() {
            return "beans";
        }
    }

    @Test
    void beanImplementingListenerReceivesItsTopicAndGroup() throws Exception {
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(List.of("test:interface"), InterfaceListener.class)) {
            PUBLISHER.publish("test:interface", "plain");
            MqContent<String> content = context.getBean(InterfaceListener.class).received.poll(10, TimeUnit.SECONDS);
            assertEquals(List.of("plain", "beans"), List.of(content.getBody(), content.groupName()));
            await(() -> size("test:interface") == 0);
        }
    }

    static class OptionListeners {
        final BlockingQueue<String> threads = new LinkedBlockingQueue<>();
        final CountDownLatch firstBatch = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Bean
        ExecutorService mqPool() {
            // Two threads named mq-pool-N; the annotation finds this pool by the bean name mqPool.
            return Executors.newFixedThreadPool(2, new CustomizableThreadFactory("mq-pool-"));
        }

        @RedisMqListener(topic = "test:options", groupName = "workers", executor = "mqPool", consumerSize = 2)
        void onPooled(String body) {
            threads.add(Thread.currentThread().getName());
        }

        @RedisMqListener(topic = "test:batch", batchSize = 2)
        void onBatch(String body) throws InterruptedException {
            // Runs on the consumer thread because this listener has no executor, so blocking here
            // keeps that consumer from reading again until release.
            firstBatch.countDown();
            release.await(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void groupExecutorConsumerSizeAndBatchSizeAreApplied() throws Exception {
        // test:batch is prepared here rather than passed to start: it is emptied, given the group
        // default at its current end, then filled by hand with three records in the payload and
        // deliveryCount form the publisher writes.
        REDIS.delete("test:batch");
        REDIS.opsForStream().createGroup("test:batch", ReadOffset.latest(), "default");
        for (int i = 0; i < 3; i++) {
            REDIS.opsForStream().add(MapRecord.create("test:batch", Map.of("payload", "b" + i, "deliveryCount", "1")));
        }
        try (AnnotationConfigApplicationContext context = TestRedisConfig.start(List.of("test:options"), OptionListeners.class)) {
            OptionListeners listeners = context.getBean(OptionListeners.class);
            assertTrue(listeners.firstBatch.await(10, TimeUnit.SECONDS));
            // Two pending out of three records shows that one read took exactly batchSize records.
            assertEquals(2, pending("test:batch", "default"));
            listeners.release.countDown();

            // A consumer shows in the group once a read hands it a record.
            for (int i = 0; i < 4; i++) {
                PUBLISHER.publish("test:options", "pooled");
                // Each of the four messages is handled on a pool thread, not on the consumer
                // thread.
                assertTrue(listeners.threads.poll(10, TimeUnit.SECONDS).startsWith("mq-pool-"));
            }
            assertEquals(2, REDIS.opsForStream().consumers("test:options", "workers").size());
        }
    }

    /**
     * Owns its single-thread pool and says so through poolNeedClose, which the last assertion of
     * the lifecycle test relies on.
     */
    static class OwnPoolListener implements ConcurrentRedisMqListener<String> {
        final ExecutorService pool = Executors.newSingleThreadExecutor();
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(MqContent<String> mqContent) {
            received.add(mqContent.getBody());
        }

        @Override
        public String topicName() {
            return "test:lifecycle";
        }

        @Override
        public String groupName() {
            return "owners";
        }

        @Override
        public boolean poolNeedClose() {
            return true;
        }

        @Override
        public ExecutorService executor() {
            return pool;
        }
    }

    @Test
    void startCreatesStreamAndGroupRestartsAfterStopAndCloseShutsDownOwnedPool() throws Exception {
        // No try-with-resources, because the test itself drives stop, start and close and checks
        // the state after each.
        AnnotationConfigApplicationContext context = TestRedisConfig.start(List.of("test:lifecycle"), OwnPoolListener.class);
        RedisMqListenerContainer container = context.getBean(RedisMqListenerContainer.class);
        assertTrue(container.isRunning());
        assertEquals(1, REDIS.opsForStream().groups("test:lifecycle").stream()
                .filter(group -> group.groupName().equals("owners")).count());

        OwnPoolListener listener = context.getBean(OwnPoolListener.class);
        context.stop();
        assertFalse(container.isRunning());
        // Start after stop must subscribe again, shown by a message published after the restart
        // arriving.
        context.start();
        PUBLISHER.publish("test:lifecycle", "again");
        assertEquals("again", listener.received.poll(10, TimeUnit.SECONDS));
        context.close();
        assertFalse(container.isRunning());
        // Closing the context shut down the listener's pool because poolNeedClose returns true.
        assertTrue(listener.pool.isShutdown());
    }

    @Test
    void startWaitsWhileAnotherInstanceHoldsTheGroupLock() throws Exception {
        REDIS.delete("test:lifecycle");
        // Deletes the stream and sets the lock key for topic test:lifecycle and group owners with
        // a five-second expiry, so start has to wait.
        REDIS.opsForValue().set("@__redis-mq:lock:test:lifecycle:owners", "owners", Duration.ofSeconds(5));
        CompletableFuture<AnnotationConfigApplicationContext> starting = CompletableFuture.supplyAsync(
                () -> TestRedisConfig.start(List.of(), OwnPoolListener.class));
        // Gives the background start time to reach its wait before the group is created and the
        // lock released; start must then finish within ten seconds.
        Thread.sleep(1000);
        // The other instance creates the group while it holds the lock, then releases it.
        REDIS.opsForStream().createGroup("test:lifecycle", ReadOffset.latest(), "owners");
        REDIS.delete("@__redis-mq:lock:test:lifecycle:owners");
        try (AnnotationConfigApplicationContext context = starting.get(10, TimeUnit.SECONDS)) {
            assertTrue(context.getBean(RedisMqListenerContainer.class).isRunning());
        }
    }
}
