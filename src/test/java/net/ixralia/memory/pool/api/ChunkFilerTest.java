/*
 * Checks that a named chunk is found again by its name, and that prefixed addresses fail in two
 * ways: an unknown UUID and text that is no UUID.
 */
package net.ixralia.memory.pool.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChunkFilerTest {

	@Test
	void namedChunkIsFoundByAddress() throws IOException {
		ChunkFiler.NamedChunk named = ChunkFiler.newNamedChunk(100);
		assertSame(named.chunk(), ChunkFiler.byAddress(named.name()));
		// A request for 100 bytes is expected to come back with 4096 bytes free.
		assertEquals(4096, named.chunk().getAvailable());
	}

	@Test
	void unknownAndMalformedAddressesAreRefused() {
		assertThrows(NullPointerException.class, () -> ChunkFiler.byAddress(ChunkFiler.PREFIX + UUID.randomUUID()));
		assertThrows(IllegalArgumentException.class, () -> ChunkFiler.byAddress(ChunkFiler.PREFIX + "nowhere"));
	}
}
