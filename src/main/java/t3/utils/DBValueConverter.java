package t3.utils;

import t3.utils.export.ExportFormat;
import t3.utils.export.Serializer;

/**
 * Converts database values to text.
 */
public interface DBValueConverter {

    /**
     * The format alone decides which serializer, and so which syntax, is returned.
     */
    Serializer getSerializer(ExportFormat format);

    /**
     * @return a serializer writing a value in one line of MongoDB shell syntax
     */
    Serializer getJsonSerializer();
}
