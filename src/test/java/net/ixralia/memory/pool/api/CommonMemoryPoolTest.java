/*
 * Checks that the default pool is one shared instance and that its gauges in the shared metrics
 * registry catch up with its stats after one allocation.
 */
package net.ixralia.memory.pool.api;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import com.netflix.spectator.api.Registry;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import net.ixralia.metrics.registry.MetricsRegistry;

class CommonMemoryPoolTest {

	@Test
	void defaultPoolIsSharedAndItsGaugesFollowItsStats() throws IOException, InterruptedException {
		MemoryMappedPool pool = CommonMemoryPool.getDefault();
		assertSame(pool, CommonMemoryPool.getDefault());
		IWritableChunk chunk = pool.allocateEmpty(1000);
		// The gauges are refreshed every 10 seconds.
		for (int tries = 0; tries < 100; tries++) {
			MemoryMappedPool.PoolStats stats = pool.getStats();
			// At least 1000 rather than exactly, since the shared default pool may hold other
			// chunks, and the gauges are looked up only once that holds.
			if (stats.getUsedSize() >= 1000 && gauge("active-segments") == stats.getActiveSegments()
					&& gauge("used-size") == stats.getUsedSize()) {
				chunk.release();
				return;
			}
			Thread.sleep(250);
		}
		fail("gauges never reached the pool's stats");
	}

	private static double gauge(String name) {
		Registry reg = MetricsRegistry.get();
		// A gauge not yet registered throws here, which fails the test at once instead of
		// retrying.
		return reg.gauges().filter(g -> g.id().name().equals("memory-pool." + name)).findFirst().orElseThrow()
				.value();
	}
}
