/*
 * Builds a fresh pool per test in a temporary directory, with 64 KiB segments, a 64 KiB chunk
 * limit and a 32 KiB composite threshold, and closes it afterwards. The tests cover one chunk's
 * round trip, the choice of chunk kind by size, and how release and close shrink the stats and
 * delete segment files.
 */
package net.ixralia.memory.pool.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryMappedPoolTest {

	private static final int KIB = 1_024;

	@TempDir
	Path dir;

	private MemoryMappedPool pool;

	@BeforeEach
	void create() throws IOException {
		pool = Pools.factory().create(new IMMapPoolConfig() {
			public long maxLockedInMemory() {
				return 128 * KIB;
			}

			public long getSegmentSize() {
				return 64 * KIB;
			}

			public long getMaxChunkSize() {
				return 64 * KIB;
			}

			public Path getBaseDirectory() {
				return dir;
			}

			public boolean isEnableStats() {
				return true;
			}

			public int getSamplePeriod() {
				return 1;
			}

			public int preparedChunks() {
				return 1;
			}

			public int backfillThreads() {
				return 1;
			}

			public int getCompositeThreshold() {
				return 32 * KIB;
			}

			public int getSubChunkSize() {
				return 4 * KIB;
			}
		});
	}

	@AfterEach
	void close() {
		pool.close();
	}

	@Test
	void chunkIsWrittenAndReadBack() throws IOException {
		IWritableChunk chunk = pool.allocateEmpty(8);
		chunk.append("hello".getBytes(UTF_8));
		// 8 bytes of capacity less 5 written leave 3, which is why the 4-byte append below fails.
		assertEquals(3, chunk.getAvailable());
		assertArrayEquals("hello".getBytes(UTF_8), chunk.read());
		try (InputStream in = chunk.openStream()) {
			assertArrayEquals("hello".getBytes(UTF_8), in.readAllBytes());
		}
		assertThrows(IllegalArgumentException.class, () -> chunk.append(new byte[4]));
	}

	@Test
	void sizeDecidesTheKindOfChunk() throws IOException {
		byte[] data = new byte[40 * KIB];
		new Random(7).nextBytes(data);
		IWritableChunk chunk = pool.allocateEmpty(data.length);
		// 40 KiB is above the 32 KiB threshold, so the pool builds a composite; 64 KiB plus one is
		// above the chunk limit and is refused.
		assertInstanceOf(CompositeWritableChunk.class, chunk);
		chunk.append(data);
		assertArrayEquals(data, chunk.read());
		assertThrows(IllegalArgumentException.class, () -> pool.allocateEmpty(64 * KIB + 1));
	}

	@Test
	void releaseGivesBackBytesAndDropsEmptySegments() throws IOException {
		// 32 KiB is not above the threshold, so it is carved directly; 32 plus 30 KiB fit in one
		// segment, but 8 more would make 70 KiB, so the third chunk opens a second segment.
		IWritableChunk first = pool.allocateEmpty(32 * KIB);
		IWritableChunk second = pool.allocateEmpty(30 * KIB);
		IWritableChunk third = pool.allocateEmpty(8 * KIB);
		assertEquals(2, pool.getStats().getActiveSegments());
		assertEquals(70 * KIB, pool.getStats().getUsedSize());

		List<Path> before = files();
		first.release();
		// The repeated release is ignored, and the first segment stays while the second chunk
		// lives in it.
		first.release();
		assertEquals(2, pool.getStats().getActiveSegments());
		second.release();
		// With no live chunk and no longer being carved, the first segment is dropped and its file
		// deleted, leaving only the third chunk's 8 KiB used.
		assertEquals(1, pool.getStats().getActiveSegments());
		assertEquals(8 * KIB, pool.getStats().getUsedSize());
		assertEquals(1, before.stream().filter(Files::notExists).count());
		assertThrows(IllegalStateException.class, first::openBuffer);

		pool.close();
		// Close drops active and spare segments alike, so no file is left, and the later release
		// must not throw.
		assertEquals(List.of(), files());
		third.release();
	}

	private List<Path> files() throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files.toList();
		}
	}
}
