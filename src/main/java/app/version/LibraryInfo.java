package app.version;

public interface LibraryInfo {
    /**
     * The libraries in use as "name/version" pairs, one space apart.
     */
    String describe();
}
