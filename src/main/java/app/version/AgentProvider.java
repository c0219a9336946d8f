package app.version;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The agents reported beside the libraries; the default instance has none.
 */
public class AgentProvider {
    private static final AgentProvider DEFAULT = new AgentProvider();
    private final Set<VersionComponent> agents = new LinkedHashSet<>();

    public static AgentProvider defaultInstance() {
        return DEFAULT;
    }

    public Set<VersionComponent> getAgents() {
        return Collections.unmodifiableSet(agents);
    }
}
