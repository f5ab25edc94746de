package t3.utils;

/**
 * The edition of this build.
 */
public class Edition {

    /** This build is the standard edition. */
    public static boolean isEnterprise() {
        // Always false, so every enterprise-only branch is off in this build.
        return false;
    }
}
