/*
 * Takes each record the stream adapter delivers. Invalid ones go straight to the operation's error
 * handler; valid ones run in handle, either on the listener's executor or on the calling consumer
 * thread. Handle marks the id in the operation's shared set of ids in progress for as long as it
 * runs, deserializes the payload and passes a DefaultMqContent to the listener. It then acks when
 * autoAck is set and sends any exception to the operation's error handler.
 */
package io.github.bralelor.mq.core.invoker;

import io.github.bralelor.mq.core.RedisMqOperation;
import io.github.bralelor.mq.core.listener.ConcurrentRedisMqListener;
import io.github.bralelor.mq.core.listener.RedisMqListener;
import io.github.bralelor.mq.core.metadata.ListenerMetadataExtractor;
import io.github.bralelor.mq.entity.DefaultMqContent;
import io.github.bralelor.mq.entity.MsgDeliver;

import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Hands each delivered record to the listener, on the listener's executor when it has one.
 */
public class ListenerInvoker {

    private final RedisMqOperation redisMqOperation;
    private final RedisMqListener<Object> listener;
    private final ExecutorService executor;

    @SuppressWarnings("unchecked")
    public ListenerInvoker(RedisMqOperation redisMqOperation, RedisMqListener<?> listener) {
        this.redisMqOperation = redisMqOperation;
        this.listener = (RedisMqListener<Object>) listener;
        // Null for a plain listener, or when a ConcurrentRedisMqListener returns no executor; in
        // both cases the record is handled on the consumer thread.
        this.executor = listener instanceof ConcurrentRedisMqListener
                ? ((ConcurrentRedisMqListener<?>) listener).executor() : null;
    }

    public void onMessage(MsgDeliver msgDeliver) {
        // An invalid record is reported and left pending; the pending transfer drops it later.
        if (!msgDeliver.isValid()) {
            this.redisMqOperation.onError(msgDeliver.getContent(), msgDeliver.getErr());
            return;
        }
        if (this.executor != null) {
            // With an executor the consumer thread returns at once, and the ack happens later on
            // the pool thread.
            this.executor.execute(() -> handle(msgDeliver));
        } else {
            handle(msgDeliver);
        }
    }

    private void handle(MsgDeliver msgDeliver) {
        ListenerMetadataExtractor metadata = this.redisMqOperation.getListenerMetadataExtractor();
        String id = msgDeliver.getId();
        Set<String> curHandleMsgIds = this.redisMqOperation.getCurHandleMsgIds();
        // While the id is in this set the pending transfer leaves its record alone, as
        // PendingTransferTest checks.
        curHandleMsgIds.add(id);
        try {
            Object body = this.redisMqOperation.deserialize(msgDeliver.getContent());
            this.listener.onMessage(new DefaultMqContent<>(id, metadata.topicName(), metadata.groupName(), body, this.redisMqOperation));
            if (metadata.autoAck()) {
                this.redisMqOperation.ack(metadata.topicName(), metadata.groupName(), id);
            }
        } catch (Exception e) {
            // Caught here, since an exception that escapes the stream listener cancels the consumer.
            this.redisMqOperation.onError(msgDeliver.getContent(), e);
        } finally {
            // Removed in finally so that a failed deserialize, listener call or ack still clears
            // the id.
            curHandleMsgIds.remove(id);
        }
    }
}
