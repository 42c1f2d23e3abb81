/*
 * Turns a Spring bean into RedisMqListener instances, one per qualifying annotated method.
 * parseAnnotation walks the bean's class hierarchy and filters for methods that carry the
 * RedisMqListener annotation, are the most specific version, are non-static and take exactly one
 * parameter. Each kept method is made accessible and wrapped in an AnnRedisMqListenerAdapter that
 * holds the application context and the bean.
 */
package io.github.bralelor.mq.factory;

import io.github.bralelor.mq.adapter.AnnRedisMqListenerAdapter;
import io.github.bralelor.mq.core.listener.RedisMqListener;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * <p>
 * 解析注解工厂
 * </p>
 *
 */
public class RedisMessageListenerFactory {

    private static final Log logger = LogFactory.getLog(RedisMessageListenerFactory.class);

    private final ApplicationContext applicationContext;

    private RedisMessageListenerFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The constructor is private, so instances come only from here, each bound to one application
     * context.
     */
    public static RedisMessageListenerFactory of(ApplicationContext applicationContext) {
        return new RedisMessageListenerFactory(applicationContext);
    }

    /**
     * Returns an empty list when no method qualifies; the bean must not be null, since its class
     * is read first.
     */
    public List<RedisMqListener<?>> parseAnnotation(Object bean) {
        List<RedisMqListener<?>> redisMqListeners = new ArrayList<>();
        ReflectionUtils.doWithMethods(bean.getClass(),
                method -> {
                    // Lets the adapter invoke private or package-private annotated methods.
                    ReflectionUtils.makeAccessible(method);
                    RedisMqListener<?> listener = new AnnRedisMqListenerAdapter(this.applicationContext, bean, method);
                    redisMqListeners.add(listener);
                },
                method -> {
                    // findAnnotation also looks at overridden and interface methods, so an
                    // annotation on an interface method counts for its implementation.
                    boolean ann = AnnotationUtils.findAnnotation(method, io.github.bralelor.mq.annotation.RedisMqListener.class) != null;
                    if (!ann) {
                        return false;
                    }
                    // A method overridden in the bean's class is left to its override, which
                    // findAnnotation matches as well.
                    if (!method.equals(ClassUtils.getMostSpecificMethod(method, bean.getClass()))) {
                        return false;
                    }
                    if (Modifier.isStatic(method.getModifiers())) {
                        return false;
                    }
                    if (method.getParameterCount() != 1) {
                        // A wrong parameter count is only logged, not thrown, so that method gets
                        // no listener while the others are still registered.
                        logger.warn("MQ: method: " + method.getName() + " parameter count is not 1");
                        return false;
                    }
                    return true;
                });
        return redisMqListeners;
    }

}
