package net.ixralia.memory.pool.api;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Entry point to the pool implementation of this package.
 */
public final class Pools {

	/**
	 * The default configuration: 64 MiB segments under a memory-pool folder of the temp directory.
	 */
	private static final IMMapPoolConfig DEFAULT_CONFIG = new IMMapPoolConfig() {

		@Override
		public long maxLockedInMemory() {
			return 256L * 1_024 * 1_024; // 256 MiB
		}

		@Override
		public long getSegmentSize() {
			return 64L * 1_024 * 1_024; // 64 MiB
		}

		@Override
		public long getMaxChunkSize() {
			return 256L * 1_024 * 1_024; // 256 MiB
		}

		@Override
		public Path getBaseDirectory() {
			return Path.of(System.getProperty("java.io.tmpdir"), "memory-pool");
		}

		@Override
		public boolean isEnableStats() {
			return false;
		}

		@Override
		public int getSamplePeriod() {
			return 60;
		}

		@Override
		public int preparedChunks() {
			return 1;
		}

		@Override
		public int backfillThreads() {
			return 1;
		}
	};

	private static final IPoolFactory FACTORY = new IPoolFactory() {

		@Override
		public IMMapPoolConfig defaultConfiguration() {
			return DEFAULT_CONFIG;
		}

		@Override
		public MemoryMappedPool create(IMMapPoolConfig config) throws IOException {
			return new MemoryMappedPool(config);
		}
	};

	private Pools() {
	}

	/**
	 * @return the factory of {@link MemoryMappedPool memory-mapped pools}.
	 */
	public static IPoolFactory factory() {
		return FACTORY;
	}
}
