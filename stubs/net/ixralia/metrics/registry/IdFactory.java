package net.ixralia.metrics.registry;

import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;

/**
 * Stand-in for the metrics library's id factory, which no package registry serves. Ids are made
 * by the given Spectator {@link Registry}, named {@code prefix.name}.
 */
public class IdFactory {

	private final String prefix;
	private final Registry registry;

	/**
	 * @param owner the class the metrics belong to; the stand-in does not use it.
	 */
	public IdFactory(String prefix, Registry registry, Class<?> owner) {
		this.prefix = prefix;
		this.registry = registry;
	}

	/**
	 * @param tags key/value pairs
	 * @return the id named after the prefix and the name, with the given tags.
	 */
	public Id name(String name, String... tags) {
		return registry.createId(prefix + "." + name, tags);
	}
}
