package t3.utils.export;

/**
 * The text a {@link Serializer} made of a value.
 */
public class SerializerResult {

    /**
     * Set once in the constructor and read directly.
     */
    public final String text;

    public SerializerResult(String text) {
        this.text = text;
    }
}
