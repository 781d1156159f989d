package net.ixralia.memory.pool.api;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts minimal details of using chunk files. The containing record is the
 * address and the chunk.
 */
public class ChunkFiler {

	/**
	 * Returned by {@link ChunkFiler#newNamedChunk(int)}, containing the name and
	 * the chunk.
	 */
	public static record NamedChunk(String name, IWritableChunk chunk) {
	}

	/**
	 * Holds only the UUID, never the address string, so the cleaning action does not keep the
	 * registered address reachable.
	 */
	private record Cleanup(UUID id) implements Runnable {

		@Override
		public void run() {
			IWritableChunk chunk = GLOBAL_INDEX.remove(id);
			if (chunk == null) {
				// The sweep already dropped the entry of a chunk its owner released.
				return;
			}
			chunk.release();
			logger.debug("Released {} for {}, allocation stack follows", chunk, this.id);
		}

	}

	// the chunks are immediately internalized as an address, which may be released
	// independently from the content. A phantom reference works well here since it
	// can't be used once not reachable anymore.
	private static final Cleaner chunkRefsCleaner = Cleaner
			.create(Thread.ofVirtual().name("chunk-filer-cleaner-", 0).factory());
	// the index we actually hold all refs in.
	private static final ConcurrentHashMap<UUID, IWritableChunk> GLOBAL_INDEX = new ConcurrentHashMap<>();

	private static final Logger logger = LoggerFactory.getLogger(ChunkFiler.class);

	static {
		// drop refs on released chunks
		Thread.ofVirtual().name("drop-released").start(() -> {
			while (true) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				// Every 5 seconds, drops index entries whose chunk its owner already released, so
				// byAddress fails for them from then on.
				GLOBAL_INDEX.entrySet().removeIf(en -> en.getValue().isReleased());
			}

		});
	}

	private ChunkFiler() {

	}

	public static NamedChunk newNamedChunk(int allocated) throws IOException {
		UUID id = UUID.randomUUID();
		// Sizes below 4096 bytes are raised to it; a request for 100 bytes gets a 4096-byte chunk,
		// while larger requests stay as asked.
		int reasonableSize = Math.max(allocated, 4096);
		IWritableChunk chunk = CommonMemoryPool.getDefault().allocateEmpty(reasonableSize);
		GLOBAL_INDEX.put(id, chunk);
		logger.debug("Alloc {} -> {}", id, chunk);
		String addr = PREFIX + id.toString();
		// Once the address string becomes unreachable, Cleanup releases the chunk, so callers must
		// keep the name referenced for as long as they use the chunk.
		chunkRefsCleaner.register(addr, new Cleanup(id));
		return new NamedChunk(addr, chunk);
	}

	public static String newChunkAddress(int allocated) throws IOException {
		return newNamedChunk(allocated).name();
	}

	public static final String PREFIX = "chunk://";
	public static final int PF_LEN = PREFIX.length();

	public static IWritableChunk byAddress(String addr) {
		// Expects PREFIX followed by a UUID; a shorter string or a non-UUID tail throws here.
		UUID id = UUID.fromString(addr.substring(PF_LEN));
		IWritableChunk ret = GLOBAL_INDEX.get(id);
		if (ret == null) {
			throw new NullPointerException("No chunk at address " + addr);
		} else {
			return ret;
		}
	}

}
