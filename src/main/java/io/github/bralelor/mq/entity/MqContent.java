package io.github.bralelor.mq.entity;

import io.github.bralelor.mq.core.RedisMqPublisher;

/**
 * <p>
 * mq监听接口方法的参数
 * </p>
 */
public interface MqContent<V> {

    /**
     * 消息id
     * @return msgId
     */
    String id();

    /**
     * 消费组
     */
    String groupName();

    /**
     * 主题
     */
    String topic();

    /**
     * 手工ack消息
     * @return true/false
     */
    boolean ack();

    /**
     * 消息内容
     * @return mq content
     */
    V getBody();

    /**
     * 获取消息发布者
     */
    RedisMqPublisher getPublisher();

}
