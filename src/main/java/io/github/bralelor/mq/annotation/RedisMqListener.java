package io.github.bralelor.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * subscribe redis mq message, annotation at method
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RedisMqListener {

    /**
     * topic name, like kafka topic
     * @return mq topic name
     */
    String topic();

    /**
     * consumer group
     * @return consumer group
     */
    String groupName() default "default";

    /**
     * ack message after invoke method successfully
     * @return auto ack
     */
    boolean autoAck() default true;

    /**
     * method run in an independent thread pool, given by its bean name
     * default use listener thread
     * @return pool beanName
     * @see java.util.concurrent.Executors
     */
    String executor() default "";
    /**
     * one-consumer can pull some message,you can handle with Loop.
     * default val is 1
     * @return pull batch size
     */
    int batchSize() default 1;

    /**
     * consumer num, better equal MQ's partitionNum.
     * default val is 1
     * @return consumerSize
     */
    int consumerSize() default 1;

    /**
     * handle error by whom
     * default use redis-mq self log print
     * @return errorHandler bean name
     */
    String errorHandler() default "";

}
