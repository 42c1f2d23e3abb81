/*
 * Carries out stream operations for one listener against Redis through a StringRedisTemplate.
 * Acking also deletes the entry once no other group still needs it, and group creation runs under
 * a short Redis lock. transferPendingMsg, called periodically by the container, acks stale pending
 * entries and republishes them until their delivery count passes the listener's retry limit. It
 * skips ids listed in a Redis set per topic of messages currently being handled.
 */
package io.github.bralelor.mq.core;

import io.github.bralelor.mq.core.listener.RedisMqListener;
import io.github.bralelor.mq.entity.MsgDeliver;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.time.Duration;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.stream.PendingMessages;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamInfo;
import org.springframework.data.redis.core.StreamOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.support.collections.DefaultRedisSet;
import org.springframework.data.redis.support.collections.RedisSet;
import org.springframework.util.Assert;

public class SpringDataRedisMqOperation extends AbstractRedisMqOperation implements RedisMqOperation {

    /**
     * key prefix of the redis set holding ids of messages currently being handled
     */
    private final static String CUR_HANDLE_MSG_IDS = "@__redis-mq:cur-handler-msg-ids:";
    /**
     * Orders ids numerically by timestamp, then by sequence; compared as strings, 10-0 would sort
     * before 9-0.
     */
    private static final Comparator<RecordId> RECORD_ID_ORDER =
            Comparator.comparing(RecordId::getTimestamp).thenComparing(RecordId::getSequence);
    private final StringRedisTemplate redisTemplate;
    /**
     * Redis-backed set under the prefix plus the topic name, so all groups and instances on one
     * topic share it; its lookups go to Redis.
     */
    private final RedisSet</*msgId*/ String> curHandleMsgIds;

    public SpringDataRedisMqOperation(
            StringRedisTemplate redisTemplate, RedisMqSerializer redisMqSerializer,
            RedisMqListener<?> listener) {
        super(redisMqSerializer, listener, new DefaultRedisMqPublisher(redisMqSerializer, redisTemplate));
        Assert.notNull(redisTemplate, "redisTemplate can not be null");
        Assert.notNull(redisMqSerializer, "messageSerializer can not be null");
        Assert.notNull(listener, "listener can not be null");
        this.redisTemplate = redisTemplate;
        final String topicName = this.listenerMetadataExtractor.topicName();

        this.curHandleMsgIds = new DefaultRedisSet<>(CUR_HANDLE_MSG_IDS + topicName, redisTemplate);
    }

    @Override
    public boolean ack(String topic, String groupName, String id) {
        StreamOperations<String, Object, Object> stream = this.redisTemplate.opsForStream();
        // True only when exactly one pending entry was acknowledged; the entry is removed from the
        // stream once no other group on the topic has it left to read or to acknowledge.
        Long acknowledge = stream.acknowledge(topic, groupName, id);
        RecordId recordId = RecordId.of(id);
        // Another group needs the entry if it has not yet read it or still holds it pending; the
        // acking group itself is skipped. Example: acking 5-0 in group A while group B's last
        // delivered id is 3-0 keeps the entry; if B has read up to 7-0 and has no pending 5-0, the
        // entry is deleted.
        boolean needed = stream.groups(topic).stream().anyMatch(group -> !groupName.equals(group.groupName()) &&
                (RECORD_ID_ORDER.compare(RecordId.of(group.lastDeliveredId()), recordId) < 0
                        || !stream.pending(topic, group.groupName(), Range.closed(id, id), 1L).isEmpty()));
        if (!needed) {
            // Deletion does not depend on the acknowledge count, so acking an id that was already
            // acked can still remove it.
            stream.delete(topic, id);
        }
        return Long.valueOf(1L).equals(acknowledge);
    }

    @Override
    public void createGroupIfAbsent() {
        String topic = this.listenerMetadataExtractor.topicName();
        String groupName = this.listenerMetadataExtractor.groupName();
        // For topic orders and group default, the key is the lock prefix followed by
        // orders:default.
        String lockKey = LOCK_PREFIX + topic + ":" + groupName;
        // The lock lasts one second, and this call deletes it in finally once it holds it. While
        // another instance holds it, this call waits until that instance is done or the lock expires.
        while (!Boolean.TRUE.equals(this.redisTemplate.opsForValue().setIfAbsent(lockKey, groupName, 1L, TimeUnit.SECONDS))) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50));
        }
        try {
            StreamOperations<String, Object, Object> stream = this.redisTemplate.opsForStream();
            // Groups created here start at the stream's end, so entries added before creation are
            // not delivered to them.
            if (Boolean.TRUE.equals(this.redisTemplate.hasKey(topic))) {
                StreamInfo.XInfoGroups groups = stream.groups(topic);
                // The found name is discarded; the chain only serves to create the group when no
                // name matches.
                groups.stream()
                        .map(StreamInfo.XInfoGroup::groupName)
                        .filter(groupName::equals)
                        .findFirst().orElseGet(
                                () -> {
                                    this.logger.info("MQ: create group [" + groupName + "] for topic [" + topic + "]");
                                    return stream.createGroup(topic, groupName);
                                }
                        );
            } else {
                stream.createGroup(topic, groupName);
                this.logger.info("MQ: create topic [" + topic + "]");
            }
        } finally {
            this.redisTemplate.delete(lockKey);
        }
    }

    @Override
    public void transferPendingMsg() {
        String groupName = this.listenerMetadataExtractor.groupName();
        String topicName = this.listenerMetadataExtractor.topicName();
        StreamOperations<String, String, String> streamOperation = this.redisTemplate.opsForStream();
        ValueOperations<String, String> valOperation = this.redisTemplate.opsForValue();
        // Keyed by topic only, so listeners of different groups on one topic also take turns; a
        // lost race just waits for the next scheduled run.
        Boolean lock = valOperation.setIfAbsent(LOCK_PENDING_PREFIX + topicName, topicName, 1, TimeUnit.SECONDS);

        // A null reply does not count as a lost race, so the run goes on, but the finally block
        // then leaves the key in place.
        if (Boolean.FALSE.equals(lock)) {
            return;
        }
        try {
            // At most 10 pending entries, oldest ids first, are examined per run.
            PendingMessages pending = streamOperation.pending(topicName, groupName, Range.unbounded(), 10L);
            pending.forEach(message -> {
                RecordId recordId = message.getId();
                Duration elapsedTimeSinceLastDelivery = message.getElapsedTimeSinceLastDelivery();
                // Entries idle for under 600 whole seconds are left to their consumer; 599.9
                // seconds truncates to 599 and is skipped, while 600 goes on.
                if (elapsedTimeSinceLastDelivery.getSeconds() < 60 * 10) {
                    return;
                }
                if (this.curHandleMsgIds.contains(recordId.getValue())) {
                    logger.warn("MQ: message [" + recordId.getValue() + "] has been handled, so ignore it");
                    return;
                }
                // If the entry is no longer in the stream, this yields nothing and the pending
                // entry stays.
                streamOperation.range(topicName, Range.closed(recordId.getValue(), recordId.getValue()))
                        .forEach(record -> {
                            MsgDeliver msgDeliver = new MsgDeliver(recordId.getValue(), record.getValue());
                            int retryTimesIfFailed = listener.retryTimesIfFailed();
                            Long deliveryCount = msgDeliver.getDeliveryCount();
                            // With a retry limit of 3, a count of 4 is acked and dropped, while a
                            // count of 3 is acked and republished with its count raised to 4.
                            if (msgDeliver.isValid() && deliveryCount > retryTimesIfFailed) {
                                logger.warn("MQ: message [" + recordId.getValue() + "] has been re-delivery ["
                                        + deliveryCount + "] times, so discard it");
                                ack(topicName, groupName, recordId.getValue());
                                return;
                            }
                            // 必须先ack, 不然有可能一直在投递中
                            ack(topicName, groupName, msgDeliver.getId());
                            if (msgDeliver.isValid()) {
                                logger.warn("MQ: re-delivery message [" + msgDeliver + "] to topic[" + topicName + "]");
                                // The copy gets a new id and, being added to the topic stream,
                                // reaches every group on that topic, not only this one.
                                publish(topicName, msgDeliver);
                            } else {
                                logger.warn("MQ: message [" + msgDeliver + "] has been re-delivery ["
                                        + deliveryCount + "] times, but still invalid, so discard it");
                            }
                        });
            });
        } finally {
            if (Boolean.TRUE.equals(lock)) {
                redisTemplate.delete(LOCK_PENDING_PREFIX + topicName);
            }
        }
    }

    @Override
    public Set<String> getCurHandleMsgIds() {
        return this.curHandleMsgIds;
    }

}
