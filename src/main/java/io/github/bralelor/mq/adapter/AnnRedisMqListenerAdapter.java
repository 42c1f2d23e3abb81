/*
 * Turns one bean method carrying the RedisMqListener annotation into a listener that the container
 * can run. The constructor reads the annotation once and resolves the type of the method's first
 * parameter. It also looks up the optional executor and error handler beans by name. The getters
 * then serve these values as listener settings and metadata. onMessage calls the method
 * reflectively, passing either the whole MqContent or only its body, depending on the parameter
 * type, and onError forwards to the chosen error handler.
 */
package io.github.bralelor.mq.adapter;

import io.github.bralelor.mq.annotation.RedisMqListener;
import io.github.bralelor.mq.core.DefaultRedisMqErrorHandler;
import io.github.bralelor.mq.core.RedisMqErrorHandler;
import io.github.bralelor.mq.core.listener.ConcurrentRedisMqListener;
import io.github.bralelor.mq.core.metadata.ListenerMetadataExtractor;
import io.github.bralelor.mq.entity.MqContent;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * @see RedisMqListener
 */
public class AnnRedisMqListenerAdapter
        implements ConcurrentRedisMqListener<Object>,
        RedisMqErrorHandler, ListenerMetadataExtractor {

    private final Object delegate;
    private final Method method;
    private final RedisMqListener annotation;
    /**
     * Declared raw class of the method's first parameter; onMessage uses it to choose between
     * passing the MqContent wrapper and passing its body.
     */
    private final Class<?> parameterType;
    private Class<?> realParameterType;
    /**
     * Stays null when the annotation names no executor.
     */
    private ExecutorService executor;
    private final RedisMqErrorHandler redisMqErrorHandler;
    private final ListableBeanFactory beanFactory;

    public AnnRedisMqListenerAdapter(
            ListableBeanFactory factory,
            Object bean,
            Method method
    ) {
        this.beanFactory = factory;
        this.delegate = bean;
        this.method = method;
        this.annotation = AnnotationUtils.findAnnotation(method, RedisMqListener.class);
        Assert.notNull(this.annotation, "not found RedisMqListener annotation");
        final ResolvableType paramType = ResolvableType.forMethodParameter(method, 0);
        this.parameterType = paramType.getRawClass();
        this.realParameterType = this.parameterType;
        // When the parameter accepts MqContent, the body type is its first type argument; for
        // example, MqContent<Order> gives Order as the real parameter type, and a raw MqContent or
        // an Object parameter gives Object.
        if (paramType.resolve().isAssignableFrom(MqContent.class)) {
            this.realParameterType = paramType.getGeneric(0).resolve(Object.class);
        }
        if (StringUtils.hasLength(annotation.executor())) {
            // Lookup happens during construction and fails there when no bean with this name and
            // type exists.
            this.executor = factory.getBean(annotation.executor(), ExecutorService.class);
        }
        this.redisMqErrorHandler = parseErrorHandler();
    }

    private RedisMqErrorHandler parseErrorHandler() {
        if (StringUtils.hasLength(annotation.errorHandler())) {
            return this.beanFactory.getBean(annotation.errorHandler(), RedisMqErrorHandler.class);
        }
        // With no handler bean named, errors are logged together with this listener's topic and
        // group.
        return new DefaultRedisMqErrorHandler(annotation.topic(), annotation.groupName());
    }

    @Override
    public boolean poolNeedClose() {
        return false;
    }

    @Override
    public void onMessage(MqContent<Object> mqContent) {
        // An MqContent parameter, or any supertype of it such as Object, receives the whole
        // MqContent. Any other type, such as Order, receives getBody(), which deserialization
        // builds from the real parameter type.
        if (this.parameterType.isAssignableFrom(MqContent.class)) {
            ReflectionUtils.invokeMethod(this.method, this.delegate, mqContent);
        } else {
            ReflectionUtils.invokeMethod(this.method, this.delegate, mqContent.getBody());
        }
    }

    @Override
    public String topicName() {
        return annotation.topic();
    }

    @Override
    public String groupName() {
        return annotation.groupName();
    }

    @Override
    public ExecutorService executor() {
        return this.executor;
    }

    @Override
    public int batchSize() {
        return annotation.batchSize();
    }

    @Override
    public int consumerSize() {
        return annotation.consumerSize();
    }

    @Override
    public boolean autoAck() {
        return annotation.autoAck();
    }

    @Override
    public void onError(String content, Throwable throwable) {
        // AbstractRedisMqOperation picks this adapter as its error handler because it implements
        // RedisMqErrorHandler, so failures of this listener end up here.
        this.redisMqErrorHandler.onError(content, throwable);
    }

    @Override
    public Class<?> getParamClass() {
        return this.parameterType;
    }

    @Override
    public Class<?> getRealParamClass() {
        return this.realParameterType;
    }

    @Override
    public Object getListenerObj() {
        return this.delegate;
    }

    @Override
    public Method getListenerMethod() {
        return this.method;
    }
}
