/*
 * Turns the methods of a Spring bean that carry the RedisMqListener annotation into listener
 * objects. parseAnnotation walks the bean's methods, and parseInvokerMetadata keeps only the most
 * specific annotated ones and builds an InvokerMetadata for each. That constructor reads the
 * annotation, checks that there is a single parameter and resolves the body class. It then obtains
 * an executor and then an error handler, looking named beans up in the ApplicationContext.
 * AnnRedisMessageListenerAdapter serves every listener setting from the annotation and calls the
 * method by reflection for each message.
 */
package io.github.bralelor.mq.factory;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.DefaultRedisMqErrorHandler;
import io.github.bralelor.mq.core.RedisMqErrorHandler;
import io.github.bralelor.mq.core.listener.AnnRedisMessageListener;
import io.github.bralelor.mq.core.listener.RedisMessageListener;
import io.github.bralelor.mq.entity.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class RedisMqListenerFactory {


    private final ApplicationContext applicationContext;

    private RedisMqListenerFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }


    public static RedisMqListenerFactory of(ApplicationContext applicationContext) {
        return new RedisMqListenerFactory(applicationContext);
    }


    /**
     * Returns one listener per annotated method, or an empty list when no method is annotated.
     * Calling it twice on the same bean builds separate listeners and, where no executor is named,
     * separate thread pools.
     */
    public List<RedisMessageListener<?>> parseAnnotation(Object bean) {

        List<RedisMessageListener<?>> redisMessageListeners = new ArrayList<>();
        // doWithMethods also visits superclass methods, so an inherited annotated method becomes a
        // listener. When the bean's class overrides it, only the override is kept, and
        // findAnnotation still finds an annotation declared on the overridden method.
        ReflectionUtils.doWithMethods(bean.getClass(), method -> {
            InvokerMetadata metadata = parseInvokerMetadata(bean, method);
            // Null means the method is either overridden or not annotated.
            if (metadata == null) {
                return;
            }


            RedisMessageListener<?> listener = new AnnRedisMessageListenerAdapter(metadata);

            redisMessageListeners.add(listener);
        });
        return redisMessageListeners;
    }


    private InvokerMetadata parseInvokerMetadata(Object bean, Method method) {
        // A method overridden in the bean's class is left to its override.
        if (!method.equals(ClassUtils.getMostSpecificMethod(method, bean.getClass()))) {
            return null;
        }
        // The constructor throws for an annotated method with the wrong number of parameters,
        // which aborts parsing of the whole bean.
        InvokerMetadata invokerMetadata = new InvokerMetadata(bean, method);
        if (invokerMetadata.isValid()) {
            return invokerMetadata;
        }
        return null;
    }


    public static class AnnRedisMessageListenerAdapter implements AnnRedisMessageListener {

        private final InvokerMetadata metadata;

        /**
         * Resolved once, when the method is parsed, and shared by every message this listener
         * handles.
         */
        private final RedisMqErrorHandler messageErrorHandler;

        public AnnRedisMessageListenerAdapter(InvokerMetadata invokerMetadata) {
            this.metadata = invokerMetadata;
            this.messageErrorHandler = invokerMetadata.messageErrorHandler;
        }

        @Override
        public boolean poolNeedClose() {
            // True only for a pool this factory created itself, false for a named executor bean.
            return metadata.needClose;
        }

        @Override
        public void onMessage(Message<Object> message) {
            // A Message or Object parameter receives the whole Message, and any other type
            // receives getBody(): a parameter of type Order, for example, gets the body. An
            // exception thrown by the method comes back out of invokeMethod as an unchecked
            // exception.
            Class<?> parameterType = metadata.parameterType;
            // 如果是 Message<?> 类型，直接注入 Message
            if (parameterType.isAssignableFrom(Message.class)) {
                ReflectionUtils.invokeMethod(metadata.method, metadata.bean, message);
            } else {
                // 消息体注入
                ReflectionUtils.invokeMethod(metadata.method, metadata.bean, message.getBody());
            }
        }


        @Override
        public String topicName() {
            return metadata.annotation.topic();
        }

        @Override
        public String groupName() {
            return metadata.annotation.groupName();
        }

        @Override
        public ExecutorService executor() {
            return metadata.getExecutor();
        }

        @Override
        public int batchSize() {
            return metadata.annotation.batchSize();
        }

        @Override
        public int groupSize() {
            // consumerSize also sets the thread count of a pool this factory creates.
            return metadata.annotation.consumerSize();
        }

        @Override
        public boolean autoAck() {
            return metadata.annotation.autoAck();
        }

        @Override
        public Class<?> getParameterizedType() {
            // The body class, not the raw parameter class, as resolved in the constructor.
            return metadata.realParameterType;
        }

        @Override
        public void onError(String content, Throwable throwable) {
            // Delegates to the handler chosen at parse time: either a named bean or a default
            // bound to this topic and group.
            messageErrorHandler.onError(content, throwable);
        }
    }


    /**
     * InvokerMetadata 存储了 bean 的相关信息。
     * Non-static inner class, so it can reach the factory's applicationContext for bean
     * lookups.
     */
    private class InvokerMetadata {
        Object bean;
        RedisMqListener annotation;
        Class<?> parameterType;
        Class<?> realParameterType;
        Method method;

        ExecutorService executor;

        boolean needClose;

        RedisMqErrorHandler messageErrorHandler;

        public InvokerMetadata(Object bean, Method method) {
            this.bean = bean;
            this.method = method;
            this.annotation = AnnotationUtils.findAnnotation(method, RedisMqListener.class);

            // A method without the annotation stops here with the remaining fields unset, and
            // isValid reports it as invalid.
            if (null == this.annotation) {
                return;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 1) {
                throw new IllegalArgumentException("method " + method.getName() + " must have one parameter");
            }


            // ResolvableType keeps the generic argument that getParameterTypes drops.
            ResolvableType paramType = ResolvableType.forMethodParameter(method, 0);

            this.parameterType = paramType.getRawClass();
            this.realParameterType = parameterType;

            // For example, Message<Order> gives parameterType Message and realParameterType Order,
            // while a plain Order parameter leaves both as Order.
            if (paramType.resolve().isAssignableFrom(Message.class)) {
                // A raw Message or an Object parameter has no type argument, so this resolves
                // to Object.
                this.realParameterType = paramType.getGeneric(0).resolve(Object.class);
            }

            // parseExecutor runs first and sets needClose as a side effect.
            this.executor = parseExecutor();
            this.messageErrorHandler = parseErrorHandler();
        }

        private RedisMqErrorHandler parseErrorHandler() {
            if (annotation == null) {
                return null;
            }

            // A named bean must exist and be a RedisMqErrorHandler, otherwise the lookup fails
            // while parsing.
            if (StringUtils.hasLength(annotation.errorHandler())) {
                return RedisMqListenerFactory.this.applicationContext.getBean(annotation.errorHandler(), RedisMqErrorHandler.class);
            } else {
                return new DefaultRedisMqErrorHandler(annotation.topic(), annotation.groupName());
            }
        }

        public boolean isValid() {
            return annotation != null;
        }


        private ExecutorService parseExecutor() {
            if (annotation == null) {
                return null;
            }
            // A named executor bean is used as it is and must exist with type ExecutorService, or
            // getBean fails. needClose stays false because the pool belongs to the context.
            if (StringUtils.hasLength(annotation.executor())) {
                this.needClose = false;
                return RedisMqListenerFactory.this.applicationContext.getBean(annotation.executor(),
                        ExecutorService.class);
            } else {
                // A consumerSize of zero or less makes newFixedThreadPool throw
                // IllegalArgumentException.
                this.needClose = true;
                // One thread per consumer, e.g. consumerSize 4 gives 4 threads; the listener owns
                // this pool.
                return Executors.newFixedThreadPool(annotation.consumerSize());
            }
        }

        public ExecutorService getExecutor() {
            return executor;
        }

        public boolean isNeedClose() {
            return needClose;
        }
    }

}
