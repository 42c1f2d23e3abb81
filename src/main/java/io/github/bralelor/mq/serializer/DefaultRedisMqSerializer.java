/*
 * Converts plain values to strings and back for the message payload. Strings pass through
 * unchanged, byte arrays map through ISO-8859-1, and the boxed primitive types use String.valueOf
 * one way and their own valueOf parsers the other. Any other type throws
 * UnsupportedOperationException in both directions.
 */
package io.github.bralelor.mq.serializer;

import java.nio.charset.StandardCharsets;

public class DefaultRedisMqSerializer implements RedisMqSerializer {

    @Override
    public String serialize(Object object) throws Exception {
        if (object instanceof String) {
            return (String) object;
        }
        if (object instanceof byte[]) {
            // ISO-8859-1 maps each byte to one char, as getBytes in deserialize maps it back, so
            // any bytes come through unchanged.
            return new String((byte[]) object, StandardCharsets.ISO_8859_1);
        }
        if (object instanceof Integer) {
            return String.valueOf(object);
        }
        if (object instanceof Long) {
            return String.valueOf(object);
        }
        if (object instanceof Double) {
            return String.valueOf(object);
        }
        if (object instanceof Float) {
            return String.valueOf(object);
        }
        if (object instanceof Boolean) {
            return String.valueOf(object);
        }
        if (object instanceof Character) {
            return String.valueOf(object);
        }
        if (object instanceof Short) {
            return String.valueOf(object);
        }
        if (object instanceof Byte) {
            return String.valueOf(object);
        }
        // A null object fails every instanceof test and reaches this line, where getClass throws
        // NullPointerException.
        throw new UnsupportedOperationException("Unsupported type: " + object.getClass().getName());
    }

    @Override
    public <T> T deserialize(String string, Class<T> clazz) throws Exception {
        // Types are compared by identity, so primitive classes such as int.class are not matched
        // and fall through to the exception.
        if (clazz == String.class) {
            return (T) string;
        }
        if (clazz == byte[].class) {
            return (T) string.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (clazz == Integer.class) {
            // For example, 42 serializes to "42" and parses back to 42; text that is not a number
            // throws NumberFormatException.
            return (T) Integer.valueOf(string);
        }
        if (clazz == Long.class) {
            return (T) Long.valueOf(string);
        }
        if (clazz == Double.class) {
            return (T) Double.valueOf(string);
        }
        if (clazz == Float.class) {
            return (T) Float.valueOf(string);
        }
        if (clazz == Boolean.class) {
            // Any text other than "true", in any letter case, gives false rather than an error.
            return (T) Boolean.valueOf(string);
        }
        if (clazz == Character.class) {
            // Only the first char is read, so an empty string throws
            // StringIndexOutOfBoundsException.
            return (T) Character.valueOf(string.charAt(0));
        }
        if (clazz == Short.class) {
            return (T) Short.valueOf(string);
        }
        if (clazz == Byte.class) {
            return (T) Byte.valueOf(string);
        }
        throw new UnsupportedOperationException("Unsupported type: " + clazz.getName());
    }
}
