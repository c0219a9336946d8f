/*
 * Produces a space-separated "library/version" description of the VersionComponent set supplied by
 * the Firebase component container, with the agents from AgentProvider added when there are any.
 * The library part is formatted once in the constructor, and the agent part is formatted again on
 * each describe call.
 */
package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryInfoProvider implements LibraryInfo {

    private final String libraryInfo;
    private final AgentProvider agentProvider;

    LibraryInfoProvider(
            Set<VersionComponent> libraries,
            AgentProvider agentProvider
    ) {
        this.libraryInfo = formatLibraries(libraries);
        this.agentProvider = agentProvider;
    }

    /**
     * The factory requires the whole set of VersionComponent entries that other components put
     * into the set.
     */
    public static Component<LibraryInfo> component() {
        return Component.builder(LibraryInfo.class).add(Dependency.setOf(VersionComponent.class)).factory(container ->
                createInstance(container)).build();
    }

    private static LibraryInfo createInstance(ComponentContainer container) {
        return new LibraryInfoProvider(container.setOf(VersionComponent.class), AgentProvider.defaultInstance());
    }

    /**
     * For example, libraries a 1.0 and b 2.3 give "a/1.0 b/2.3", in the set's iteration order; an
     * empty set gives "".
     */
    private static String formatLibraries(Set<VersionComponent> libraries) {
        StringBuilder joiner = new StringBuilder();
        for (Iterator<VersionComponent> iterator = libraries.iterator(); iterator.hasNext(); ) {
            VersionComponent library = iterator.next();
            joiner.append(library.getLibrary());
            joiner.append('/');
            joiner.append(library.getVersion());

            if (iterator.hasNext()) joiner.append(' ');
        }
        return joiner.toString();
    }

    @Override
    public String describe() {
        // With agents present, the result is the cached library text, one space, and then the
        // agents in the same format.
        if (agentProvider.getAgents().isEmpty()) return libraryInfo;
        return libraryInfo + ' ' + formatLibraries(agentProvider.getAgents());
    }
}
