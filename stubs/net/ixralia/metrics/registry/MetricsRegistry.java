package net.ixralia.metrics.registry;

import com.netflix.spectator.api.DefaultRegistry;
import com.netflix.spectator.api.Registry;

/**
 * Stand-in for the metrics library's registry, which no package registry serves. It hands the
 * work on to one shared Spectator {@link Registry}.
 */
public class MetricsRegistry {

	private static final Registry REGISTRY = new DefaultRegistry();

	private MetricsRegistry() {
	}

	/**
	 * @return the shared registry, the same on every call.
	 */
	public static Registry get() {
		return REGISTRY;
	}
}
