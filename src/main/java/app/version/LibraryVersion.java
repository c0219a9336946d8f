/*
 * Returns the Kotlin runtime version string, or null when the Kotlin classes are not on the
 * classpath.
 */
package app.version;

public abstract class LibraryVersion {

    public static String getVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

}
