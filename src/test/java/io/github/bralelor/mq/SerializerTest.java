/*
 * Checks both serializers directly, with no Redis. The default RedisMqSerializer round-trips a
 * short and a byte array but throws UnsupportedOperationException for an Order in both directions,
 * while MessageSerializer.DEFAULT writes an Order as JSON and reads it back.
 */
package io.github.bralelor.mq;

import io.github.bralelor.mq.serializer.MessageSerializer;
import io.github.bralelor.mq.serializer.RedisMqSerializer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SerializerTest {

    @Test
    void defaultSerializerHandlesPlainTypesAndRefusesOthers() throws Exception {
        RedisMqSerializer serializer = RedisMqSerializer.DEFAULT;
        // The cast keeps the value a Short rather than an Integer, so the round trip goes through
        // the Short type.
        assertEquals((short) 5, serializer.deserialize(serializer.serialize((short) 5), Short.class));
        assertArrayEquals("ab".getBytes(), serializer.deserialize(serializer.serialize("ab".getBytes()), byte[].class));
        // The refusal is what lets the operation fall back to the configured serializer.
        assertThrows(UnsupportedOperationException.class, () -> serializer.serialize(new TestRedisConfig.Order()));
        assertThrows(UnsupportedOperationException.class, () -> serializer.deserialize("{}", TestRedisConfig.Order.class));
    }

    @Test
    void jacksonMessageSerializerRoundTripsObjects() throws Exception {
        String json = MessageSerializer.DEFAULT.serialize(new TestRedisConfig.Order("cup", 4));
        // The expected text fixes the field names and their order, item then count, as declared in
        // Order.
        assertEquals("{\"item\":\"cup\",\"count\":4}", json);
        assertEquals(4, MessageSerializer.DEFAULT.deserialize(json, TestRedisConfig.Order.class).count);
    }
}
