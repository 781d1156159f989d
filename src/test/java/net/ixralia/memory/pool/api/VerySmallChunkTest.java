/*
 * Checks a fixed-capacity chunk: free space after appends, truncation back to empty, overflow
 * refusal, and reads that leave the content in place.
 */
package net.ixralia.memory.pool.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VerySmallChunkTest {

	@Test
	void appendReadTruncateAndRefuseOverflow() {
		VerySmallChunk chunk = new VerySmallChunk(4);
		chunk.append("abc".getBytes(UTF_8));
		assertEquals(1, chunk.getAvailable());
		assertArrayEquals("abc".getBytes(UTF_8), chunk.read());

		chunk.truncate();
		// After truncation all 4 bytes fit again, and then a single extra byte is refused.
		chunk.append("wxyz".getBytes(UTF_8));
		assertArrayEquals("wxyz".getBytes(UTF_8), chunk.read());
		assertThrows(IllegalArgumentException.class, () -> chunk.append(new byte[1]));
	}

	@Test
	void readingLeavesContentInPlace() throws Exception {
		VerySmallChunk chunk = new VerySmallChunk(4);
		chunk.append("abc".getBytes(UTF_8));
		// A stream read followed by two direct reads returns the same bytes each time and keeps
		// the size at 3.
		assertArrayEquals("abc".getBytes(UTF_8), chunk.openStream().readAllBytes());
		assertArrayEquals("abc".getBytes(UTF_8), chunk.read());
		assertArrayEquals("abc".getBytes(UTF_8), chunk.read());
		assertEquals(3, chunk.getSize());
	}
}
