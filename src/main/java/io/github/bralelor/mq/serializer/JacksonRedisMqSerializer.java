/*
 * Serializes any object to JSON text with Jackson and reads it back into the requested class.
 */
package io.github.bralelor.mq.serializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonRedisMqSerializer implements RedisMqSerializer{

    /**
     * One mapper with default settings is shared by both directions for the life of the instance.
     */
    private final ObjectMapper objectMapper  = new ObjectMapper();

    @Override
    public String serialize(Object object) throws JsonProcessingException {
        return objectMapper.writeValueAsString(object);
    }

    @Override
    public <T> T deserialize(String string, Class<T> clazz) throws JsonProcessingException {
        return objectMapper.readValue(string, clazz);
    }
}
