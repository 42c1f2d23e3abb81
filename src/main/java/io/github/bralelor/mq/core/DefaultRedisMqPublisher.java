/*
 * Appends messages to a Redis stream named by the topic, each encoded as the field map of a
 * MsgDeliver, and returns the new entry id.
 */
package io.github.bralelor.mq.core;

import io.github.bralelor.mq.entity.MsgDeliver;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import java.util.Map;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.core.StringRedisTemplate;

public class DefaultRedisMqPublisher implements RedisMqPublisher {

    private final RedisMqSerializer redisMqSerializer;
    private final StringRedisTemplate redisTemplate;

    public DefaultRedisMqPublisher(
            RedisMqSerializer redisMqSerializer,
            RedisConnectionFactory redisConnectionFactory
    ) {
        // Builds its own StringRedisTemplate over the given connection factory.
        this(redisMqSerializer, new StringRedisTemplate(redisConnectionFactory));
    }

    public DefaultRedisMqPublisher(
            RedisMqSerializer redisMqSerializer,
            StringRedisTemplate redisTemplate
    ) {
        this.redisMqSerializer = redisMqSerializer;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public String publish(String topic, Object message) {
        MsgDeliver msgDeliver;
        // A MsgDeliver published again, as transferPendingMsg does, keeps its payload and has its
        // delivery count raised first.
        if (message instanceof MsgDeliver) {
            msgDeliver = (MsgDeliver) message;
            msgDeliver.incrDeliveryCount();
        } else {
            String payload;
            try {
                payload = this.redisMqSerializer.serialize(message);
            } catch (Exception e) {
                // Serializer failures are checked exceptions, so they are rethrown unchecked to
                // the caller.
                throw new RuntimeException(e);
            }
            msgDeliver = new MsgDeliver(null, payload, "1");
        }
        Map<String, String> map = msgDeliver.toRedisMsgBody();
        // Redis assigns the id, so a republished MsgDeliver lands as a new entry, such as 7-0,
        // that every group on the topic will see.
        RecordId id = this.redisTemplate.opsForStream().add(MapRecord.create(topic, map));
        if (id == null) {
            // The template can return no id, in which case the caller gets null.
            return null;
        }
        return id.getValue();
    }
}
