package net.ixralia.memory.pool.api.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.ixralia.memory.pool.api.ChunkFiler;
import net.ixralia.memory.pool.api.CommonMemoryPool;
import net.ixralia.memory.pool.api.IWritableChunk;
import net.ixralia.memory.pool.api.MemoryMappedPool;

/**
 * Writes its arguments to a named chunk, reads them back by address, then fills a chunk above the
 * composite threshold from the default pool and prints the pool's stats.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		byte[] text = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
		ChunkFiler.NamedChunk named = ChunkFiler.newNamedChunk(text.length);
		named.chunk().append(text);
		IWritableChunk found = ChunkFiler.byAddress(named.name());
		System.out.println(named.name() + " holds: " + new String(found.read(), StandardCharsets.UTF_8));

		MemoryMappedPool pool = CommonMemoryPool.getDefault();
		IWritableChunk large = pool.allocateEmpty(CommonMemoryPool.getDefaultConfig().getCompositeThreshold() + 1);
		large.append(new byte[large.getAvailable()]);
		System.out.println("large chunk: " + large + ", " + large.read().length + " bytes read back");

		MemoryMappedPool.PoolStats stats = pool.getStats();
		System.out.println("default pool: " + stats.getActiveSegments() + " active segments, "
				+ stats.getUsedSize() + " bytes used");
	}
}
