/*
 * Drives 10-byte composites built from 4-byte sub-chunks of a small in-heap chunk type. The tests
 * check appends across sub-chunk boundaries, reads, truncation, release through a stream, and the
 * refusal of a write that overlaps another.
 */
package net.ixralia.memory.pool.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class CompositeWritableChunkTest {

	private static final byte[] TEXT = "abcdefghij".getBytes(UTF_8);

	@Test
	void appendSpanningSubChunksReadsBackWhole() throws IOException {
		CompositeWritableChunk chunk = new CompositeWritableChunk(10, 4, VerySmallChunk::new);
		chunk.append(TEXT, 0, 6);
		// After 6 of 10 bytes only 4 remain, so 5 bytes are refused and the next read still shows
		// the earlier content.
		assertThrows(IllegalArgumentException.class, () -> chunk.append(new byte[5]));
		assertArrayEquals("abcdef".getBytes(UTF_8), chunk.read());

		// The last 4 bytes fill the capacity exactly.
		chunk.append(TEXT, 6, 4);
		assertArrayEquals(TEXT, chunk.read());
		try (InputStream in = chunk.openStream()) {
			assertArrayEquals(TEXT, in.readAllBytes());
		}
	}

	@Test
	void appendOfBuffersSpanningSubChunks() {
		CompositeWritableChunk chunk = new CompositeWritableChunk(10, 4, VerySmallChunk::new);
		ByteBuffer buffer = ByteBuffer.wrap(TEXT, 0, 6);
		chunk.append(buffer);
		// The append consumes the whole source buffer.
		assertFalse(buffer.hasRemaining());
		chunk.append(Unpooled.wrappedBuffer(TEXT, 6, 4));
		assertArrayEquals(TEXT, chunk.read());
	}

	@Test
	void truncateThenReleasingStream() throws IOException {
		CompositeWritableChunk chunk = new CompositeWritableChunk(10, 4, VerySmallChunk::new);
		chunk.append(new byte[10]);
		chunk.truncate();
		chunk.append(TEXT);
		// With autoClose set, closing the stream releases the chunk, after which appends throw.
		try (InputStream in = chunk.openStream(true)) {
			assertArrayEquals(TEXT, in.readAllBytes());
		}
		assertTrue(chunk.isReleased());
		assertThrows(IllegalStateException.class, () -> chunk.append(TEXT));
	}

	@Test
	void writeFromSecondThreadIsRefused() {
		Thread writer = Thread.currentThread();
		Throwable[] refused = new Throwable[1];
		CompositeWritableChunk[] chunk = new CompositeWritableChunk[1];
		// The allocator runs inside the first writer's append, so the second write overlaps it.
		chunk[0] = new CompositeWritableChunk(10, 4, size -> {
			if (Thread.currentThread() == writer) {
				// join waits for the other thread, so the refusal is recorded while the first
				// append is still running; handle turns the failure into the result so join does
				// not throw.
				refused[0] = CompletableFuture.runAsync(() -> chunk[0].append(TEXT, 0, 1))
						.handle((done, fail) -> fail).join();
			}
			return new VerySmallChunk(size);
		});
		chunk[0].append(TEXT, 0, 2);
		// The failure of runAsync arrives wrapped, so its cause holds the refusal.
		assertInstanceOf(IllegalStateException.class, refused[0].getCause());
	}
}
