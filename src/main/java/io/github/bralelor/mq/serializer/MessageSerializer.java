/*
 * Serializer contract for message bodies as strings, with DEFAULT as a shared Jackson instance.
 */
package io.github.bralelor.mq.serializer;

public interface MessageSerializer {

    MessageSerializer DEFAULT = new JacksonMessageSerializer();

    String serialize(Object object) throws Exception;

    <T> T deserialize(String string, Class<T> clazz) throws Exception;
}
