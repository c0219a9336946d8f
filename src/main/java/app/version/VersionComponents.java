/*
 * Wraps a library name and version into Firebase components that add to the VersionComponent set.
 * The version is either fixed, or worked out later from the app Context by a VersionExtractor.
 */
package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import android.content.Context;

public abstract class VersionComponents {

    public static Component forLibrary(String library, String version) {
        return Component.intoSet(VersionComponent.of(library, version), VersionComponent.class);
    }

    public static Component forLibraryWithExtractor(
            String library,
            VersionExtractor extractors
    ) {
        // Declaring Context as a required dependency is what lets createVersion call
        // container.get(Context.class); the extractor runs only when the component is
        // instantiated.
        return Component.intoSetBuilder(VersionComponent.class)
                .add(Dependency.required(Context.class))
                .factory(container ->
                createVersion(library, extractors, container))
                .build();
    }

    private static VersionComponent createVersion(
            String library,
            VersionExtractor versionExtractor,
            ComponentContainer container) {
        return VersionComponent.of(library, versionExtractor.extract(container.get(Context.class)));
    }

    public interface VersionExtractor {
        String extract(Object o);
    }
}
