/*
 * Spring bean that collects Redis stream listeners and runs them. Listeners arrive in two ways:
 * postProcessBeforeInitialization parses the annotated methods of each bean passing through it,
 * and afterPropertiesSet adds every bean of type RedisMqListener. start then builds one
 * SpringDataRedisMqOperation and one env container per listener, all sharing one
 * StringRedisTemplate. It also schedules transferPendingMsg for every container on a single
 * thread. stop tears the containers down, and destroy releases the thread and any pools that
 * listeners ask to close.
 */
package io.github.bralelor.mq.core;

import io.github.bralelor.mq.core.container.ListenerEnvContainer;
import io.github.bralelor.mq.core.container.SpringDataRedisListenerEnvContainer;
import io.github.bralelor.mq.core.listener.ConcurrentRedisMqListener;
import io.github.bralelor.mq.core.listener.RedisMqListener;
import io.github.bralelor.mq.factory.RedisMessageListenerFactory;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.Lifecycle;
import org.springframework.context.SmartLifecycle;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * RedisMqListener container
 * Collects listeners from annotated beans and from RedisMqListener beans, then starts one
 * stream container per listener and periodically transfers stale pending messages.
 *
 * @see RedisMqListener
 */
public class RedisMqListenerContainer
        implements SmartLifecycle, InitializingBean, DisposableBean, ApplicationContextAware, BeanPostProcessor {
    private final RedisConnectionFactory connectionFactory;
    /**
     * Passed to each env container at start, so a change takes effect only at the next start.
     */
    private Duration pollTimeout = Duration.ofSeconds(1);
    /**
     * How long destroy waits for each closing listener pool.
     */
    private Duration shutdownTimeout = Duration.ofMillis(1000L);
    private RedisMqSerializer redisMqSerializer = RedisMqSerializer.DEFAULT;
    private ApplicationContext applicationContext;
    private RedisMessageListenerFactory redisMessageListenerFactory;
    private final List<RedisMqListener<?>> redisMqListeners = new ArrayList<>();
    private final List<ListenerEnvContainer> listenerEnvContainers = new ArrayList<>();
    /**
     * Single thread named mq-pending-t, created once and shut down only in destroy.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> transferPendingFuture;

    public RedisMqListenerContainer(
            RedisConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        this.scheduledExecutorService = new ScheduledThreadPoolExecutor(
                1, r -> new Thread(r, "mq-pending-t"));
    }

    public void setMessageSerializer(RedisMqSerializer redisMqSerializer) {
        this.redisMqSerializer = redisMqSerializer;
    }

    public void setPollTimeout(Duration pollTimeout) {
        // The check is in whole milliseconds, so a value like Duration.ofNanos(500) converts to 0
        // and is rejected.
        Assert.isTrue(pollTimeout.toMillis() > 0, "pollTimeout must be positive");
        this.pollTimeout = pollTimeout;
    }

    public void setShutdownTimeout(Duration shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // Spring calls this before the container post-processes other beans, so the factory exists
        // when postProcessBeforeInitialization needs it.
        this.redisMessageListenerFactory = RedisMessageListenerFactory.of(applicationContext);
    }

    @Override
    public void start() {
        // With no listeners, nothing is scheduled and the container list stays empty, so isRunning
        // reports false.
        if (CollectionUtils.isEmpty(this.redisMqListeners)) {
            return;
        }
        StringRedisTemplate redisTemplate = this.createRedisTemplate(this.connectionFactory);
        for (RedisMqListener<?> listener : this.redisMqListeners) {
            RedisMqOperation redisMqOperation = new SpringDataRedisMqOperation(redisTemplate, this.redisMqSerializer, listener);
            ListenerEnvContainer container = new SpringDataRedisListenerEnvContainer(
                    redisMqOperation, this.connectionFactory, listener, this.pollTimeout);
            // Each container is started before it joins the list that the transfer task walks.
            container.start();
            this.listenerEnvContainers.add(container);
        }
        // Runs at once, then again 3 seconds after each run ends. An exception escaping a run
        // stops all further runs, as ScheduledExecutorService does for periodic tasks.
        this.transferPendingFuture = this.scheduledExecutorService.scheduleWithFixedDelay(() -> {
            for (ListenerEnvContainer container : this.listenerEnvContainers) {
                container.transferPendingMsg();
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    private StringRedisTemplate createRedisTemplate(RedisConnectionFactory connectionFactory) {
        return new StringRedisTemplate(connectionFactory);
    }

    @Override
    public void stop() {
        if (CollectionUtils.isEmpty(this.listenerEnvContainers)) {
            return;
        }
        // cancel(true) interrupts a transfer run already in progress.
        if (this.transferPendingFuture != null && !this.transferPendingFuture.isCancelled()) {
            this.transferPendingFuture.cancel(true);
            this.transferPendingFuture = null;
        }
        this.listenerEnvContainers.forEach(Lifecycle::stop);
        // A later start creates the containers anew.
        this.listenerEnvContainers.clear();
    }

    /**
     * The transfer thread and the pools that listeners ask to close are released here, not at
     * stop, so that a stopped container can start again.
     */
    @Override
    public void destroy() {
        // shutdown lets a running transfer finish rather than interrupting it.
        this.scheduledExecutorService.shutdown();
        for (RedisMqListener<?> listener : this.redisMqListeners) {
            if (listener instanceof ConcurrentRedisMqListener
                    && ((ConcurrentRedisMqListener<?>) listener).poolNeedClose()) {
                ExecutorService executor = ((ConcurrentRedisMqListener<?>) listener).executor();
                executor.shutdown();
                try {
                    // Each closing pool gets its own wait, so two pools with the default 1000 ms
                    // can take up to 2 seconds together.
                    executor.awaitTermination(this.shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and later pools are still shut down, though
                    // each later wait ends at once because the thread is interrupted.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public boolean isRunning() {
        if (CollectionUtils.isEmpty(this.listenerEnvContainers)) {
            return false;
        }
        for (Lifecycle lifecycle : listenerEnvContainers) {
            // One running env container is enough for the whole container to count as running.
            if (lifecycle.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Every bean is returned unchanged; only its listeners, if any, are recorded.
        List<RedisMqListener<?>> listeners = this.redisMessageListenerFactory.parseAnnotation(bean);
        if (!listeners.isEmpty()) {
            this.redisMqListeners.addAll(listeners);
        }
        return bean;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Beans that implement RedisMqListener directly are added here, after the application
        // context has been set.
        String[] beanNames = applicationContext.getBeanNamesForType(RedisMqListener.class);
        for (String beanName : beanNames) {
            RedisMqListener<?> listener = applicationContext.getBean(beanName, RedisMqListener.class);
            this.redisMqListeners.add(listener);
        }
    }
}
