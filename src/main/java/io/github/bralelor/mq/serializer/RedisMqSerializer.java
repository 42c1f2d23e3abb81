package io.github.bralelor.mq.serializer;

/**
 * <p>
 * 序列化接口, 默认实现支持: String, byte[], Integer, Long, Double, Float, Boolean, Character, Short, Byte
 * </p>
 */
public interface RedisMqSerializer {

    /**
     * Interface fields are static final, so every user shares this one instance.
     */
    RedisMqSerializer DEFAULT = new DefaultRedisMqSerializer();

    String serialize(Object object) throws Exception;

    <T> T deserialize(String string, Class<T> clazz) throws Exception;

}
