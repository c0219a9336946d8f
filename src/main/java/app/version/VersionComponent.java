package app.version;

/**
 * A library name and its version, registered into a set of components.
 */
public final class VersionComponent {
    private final String library;
    private final String version;

    private VersionComponent(String library, String version) {
        this.library = library;
        this.version = version;
    }

    public static VersionComponent of(String library, String version) {
        return new VersionComponent(library, version);
    }

    public String getLibrary() {
        return library;
    }

    public String getVersion() {
        return version;
    }
}
