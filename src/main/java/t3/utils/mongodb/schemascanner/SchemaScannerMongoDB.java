package t3.utils.mongodb.schemascanner;

import t3.utils.schemascanner.SchemaScanner;

/**
 * Handed out by the controller; nothing calls a member of it.
 */
public class SchemaScannerMongoDB implements SchemaScanner {
}
