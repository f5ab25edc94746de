package t3.utils;

/**
 * Names of the MongoDB application.
 */
public class MongoChef {

    /** The application name shown in titles (after "3T "). */
    public static String getAppName() {
        // Constant. It appears in titles such as "3T DataMan - License Agreement".
        return "DataMan";
    }
}
