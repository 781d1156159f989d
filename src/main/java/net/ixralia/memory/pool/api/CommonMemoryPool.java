package net.ixralia.memory.pool.api;

import com.google.common.base.Suppliers;
import com.netflix.spectator.api.Gauge;
import com.netflix.spectator.api.Registry;

import java.io.IOException;
import java.util.function.Supplier;

import net.ixralia.metrics.registry.IdFactory;
import net.ixralia.metrics.registry.MetricsRegistry;

/**
 * Convenience class giving access to a shared and default memory pool instance,
 * constructed on demand.
 */
public class CommonMemoryPool {
	private CommonMemoryPool() {
	}

	/**
	 * Factory is looked up once, on first use, and reused afterwards.
	 */
	private static final Supplier<IPoolFactory> FACTORY = Suppliers.memoize(Pools::factory);

	/**
	 * Built once, on the first getDefault call; an IOException from creation is rethrown
	 * unchecked.
	 */
	private static final Supplier<MemoryMappedPool> POOL = Suppliers.memoize(() -> {
		MemoryMappedPool pool;
		try {
			pool = FACTORY.get().create();
		} catch (IOException e) {
			throw new UnsupportedOperationException(e);
		}
		setupMetrics(pool);
		// Closes the pool when the JVM exits; failures are ignored since nothing can act on them
		// at that point.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				pool.close();
			} catch (Exception fail) {
				// ignored during shutdown
			}
		}));
		return pool;
	});

	/**
	 * Common memory pool instance. It is allocated the first time.
	 * 
	 * @return common {@link MemoryMappedPool}
	 */
	public static MemoryMappedPool getDefault() {
		return POOL.get();
	}

	/**
	 * Default configuration of the pool factory.
	 * 
	 * @return a {@link IMMapPoolConfig configuration} instance.
	 */
	public static IMMapPoolConfig getDefaultConfig() {
		return FACTORY.get().defaultConfiguration();
	}

	private static void setupMetrics(MemoryMappedPool memoryMappedPool) {
		Registry reg = MetricsRegistry.get();
		String product = System.getProperty("net.ixralia.property.product", "unknown");
		IdFactory ids = new IdFactory("memory-pool", reg, CommonMemoryPool.class);
		MemoryMappedPool.PoolStats stats = memoryMappedPool.getStats();
		// Gauges are set right away so values exist before the polling thread's first 10-second
		// tick.
		Gauge activeSeg = reg.gauge(ids.name("active-segments", "jvm", product));
		activeSeg.set(stats.getActiveSegments());
		Gauge usedSize = reg.gauge(ids.name("used-size", "jvm", product));
		usedSize.set(stats.getUsedSize());
		// Refreshes both gauges every 10 seconds until the thread is interrupted.
		Thread.ofVirtual().name("pool-metrics").start(() -> {
			while (true) {
				try {
					Thread.sleep(10_000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				MemoryMappedPool.PoolStats poolStats = memoryMappedPool.getStats();
				activeSeg.set(poolStats.getActiveSegments());
				usedSize.set(poolStats.getUsedSize());
			}

		});
	}
}
