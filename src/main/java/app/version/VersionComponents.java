package app.version;

import G1.r_2;

import android.content.Context;

public abstract class VersionComponents {

    /**
     * Registers a fixed library name and version as a VersionComponent value.
     */
    public static G1.c_2 forLibrary(String library, String version) {
        return G1.c_2.l(VersionComponent.of(library, version), VersionComponent.class);
    }

    public static G1.c_2 forLibraryWithExtractor(
            String library,
            VersionExtractor extractors
    ) {
        return G1.c_2.m(VersionComponent.class)
                .b(r_2.j(Context.class))
                .e(container ->
                createVersion(library, extractors, container))
                .c();
    }

    private static VersionComponent createVersion(
            String library,
            VersionExtractor versionExtractor,
            G1.e_2 container) {
        // The version is computed when the component is created, from the Context the container
        // supplies.
        return VersionComponent.of(library, versionExtractor.extract(container.a(Context.class)));
    }

    public interface VersionExtractor {
        String extract(Object o);
    }
}
