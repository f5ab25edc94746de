package t3.utils.json;

/**
 * A JSON text could not be parsed; the message says why.
 */
public class JsonParseException extends Exception {

    /**
     * Exceptions are Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The cause may be null.
     */
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
