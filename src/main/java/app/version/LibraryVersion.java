package app.version;

public abstract class LibraryVersion {

    public static String getVersion() {
        try {
            return R2.e_2.q.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

}
