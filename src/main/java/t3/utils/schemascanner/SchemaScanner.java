package t3.utils.schemascanner;

/**
 * Handed out by the controller; nothing calls a member of it.
 */
public interface SchemaScanner {
}
