/*
 * Builds memory-mapped pools from a configuration; the no-argument create falls back to the
 * factory's own default configuration.
 */
package net.ixralia.memory.pool.api;

import java.io.IOException;

public interface IPoolFactory {

	public IMMapPoolConfig defaultConfiguration();

	public MemoryMappedPool create(IMMapPoolConfig config) throws IOException;

	default public MemoryMappedPool create() throws IOException {
		return create(defaultConfiguration());
	}

}
