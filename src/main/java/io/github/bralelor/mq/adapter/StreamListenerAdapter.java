/*
 * Receives records from a Spring Data Redis stream container and hands each one to a
 * ListenerInvoker as a MsgDeliver.
 */
package io.github.bralelor.mq.adapter;

import io.github.bralelor.mq.core.invoker.ListenerInvoker;
import io.github.bralelor.mq.entity.MsgDeliver;

import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.stream.StreamListener;
import org.springframework.util.Assert;

/**
 * StreamListenerAdapter.
 */
public class StreamListenerAdapter implements StreamListener<String, MapRecord<String, String, String>> {

    private final ListenerInvoker invoker;

    public StreamListenerAdapter(ListenerInvoker invoker) {
        Assert.notNull(invoker, "ListenerInvoker must not be null!");
        this.invoker = invoker;
    }

    @Override
    public void onMessage(MapRecord<String, String, String> message) {
        // The stream entry id, in Redis form such as 5-0, is paired with the record's field map.
        String id = message.getId().getValue();
        this.invoker.onMessage(new MsgDeliver(id, message.getValue()));
    }
}
