/*
 * Converts objects to JSON strings and back with a single Jackson ObjectMapper that uses default
 * settings. Jackson exceptions propagate to the caller.
 */
package io.github.bralelor.mq.serializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson Message Serializer
 */
public class JacksonMessageSerializer implements MessageSerializer {

    private final ObjectMapper objectMapper;

    public JacksonMessageSerializer() {
        objectMapper = new ObjectMapper();
    }


    @Override
    public String serialize(Object object) throws JsonProcessingException {
        return objectMapper.writeValueAsString(object);
    }

    @Override
    public <T> T deserialize(String string, Class<T> clazz) throws JsonProcessingException {
        // Throws JsonProcessingException when the string is not valid JSON for clazz.
        return objectMapper.readValue(string, clazz);
    }
}
