package t3.utils.export;

/**
 * Turns a value into text.
 */
public interface Serializer {

    SerializerResult serialize(Object value);
}
