package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A composite {@link IWritableChunk} that transparently spans multiple sub-chunks.
 *
 * <p>This class is <b>not thread-safe</b> for concurrent writes. The caller must
 * ensure that all calls to {@link #append(byte[])}, {@link #append(ByteBuffer)},
 * and {@link #truncate()} are made from a single thread at a time (the same thread
 * is acceptable, e.g. the Netty event loop).</p>
 */
public class CompositeWritableChunk implements IWritableChunk {

	private static final Logger logger = LoggerFactory.getLogger(CompositeWritableChunk.class);

	private final int maxSize;
	private final int subChunkSize;
	private final SubChunkAllocator allocator;
	private final List<IWritableChunk> subChunks;
	private final AtomicBoolean released;

	/** Global position across all sub-chunks */
	private volatile int globalPosition;
	/**
	 * 0 means no writer; otherwise it holds the id of the thread inside append or truncate. Thread
	 * ids are positive, so 0 never clashes.
	 */
	private final AtomicLong writerId = new AtomicLong();

	/**
	 * @param maxSize      maximum total size of the composite chunk
	 * @param subChunkSize default size of each sub-chunk allocation
	 * @param allocator    allocator responsible for providing sub-chunks
	 */
	public CompositeWritableChunk(int maxSize, int subChunkSize, SubChunkAllocator allocator) {
		this.maxSize = maxSize;
		this.subChunkSize = subChunkSize;
		this.allocator = allocator;
		this.subChunks = new ArrayList<>();
		this.released = new AtomicBoolean(false);
		this.globalPosition = 0;
	}

	/**
	 * Calculates total allocated space across all sub-chunks.
	 */
	private int totalAllocated() {
		int count = subChunks.size();
		if (count == 0) {
			return 0;
		}
		IWritableChunk last = subChunks.getLast();
		// All but the last sub-chunk count as subChunkSize. Example: 256 KiB sub-chunks, three
		// allocated, last one 100 KiB gives 2*256+100 = 612 KiB.
		return (count - 1) * subChunkSize + (last.getPosition() + last.getAvailable());
	}

	/**
	 * Gets the current sub-chunk to write to, allocating a new one if needed.
	 */
	private IWritableChunk currentSubChunk() {
		if (subChunks.isEmpty()) {
			return allocateNextSubChunk();
		}

		IWritableChunk last = subChunks.getLast();
		// A full last sub-chunk triggers a new allocation; a partly filled one is filled first.
		if (last.getAvailable() == 0) {
			return allocateNextSubChunk();
		}

		return last;
	}

	/**
	 * Allocates a new sub-chunk respecting maxSize.
	 */
	private IWritableChunk allocateNextSubChunk() {
		int remainingCapacity = maxSize - totalAllocated();
		// The last allocation is trimmed to what maxSize leaves. Example: maxSize 600 KiB with 512
		// KiB allocated gives an 88 KiB sub-chunk.
		int sizeToAllocate = Math.min(subChunkSize, remainingCapacity);

		// Zero or negative room throws; append's up-front size check normally stops this from
		// being reached.
		if (sizeToAllocate <= 0) {
			throw new IllegalArgumentException("No more space in composite chunk");
		}

		try {
			IWritableChunk subChunk = allocator.allocate(sizeToAllocate);
			subChunks.add(subChunk);
			return subChunk;
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to allocate sub-chunk", e);
		}
	}

	@Override
	public void append(byte[] data) {
		append(data, 0, data.length);
	}

	@Override
	public void append(byte[] data, int off, int len) {
		checkNotReleased();
		acquireWriter();
		try {
			// Checked before any byte is written, so an oversized append leaves the content
			// unchanged.
			if (globalPosition + len > maxSize) {
				throw new IllegalArgumentException(
						"Not enough space: need " + len + ", available " + (maxSize - globalPosition));
			}

			int remaining = len;
			int dataOffset = off;

			// Each pass fills the current sub-chunk up to its free space, so one append may span
			// several sub-chunks.
			while (remaining > 0) {
				IWritableChunk current = currentSubChunk();
				int availableInCurrent = current.getAvailable();
				int toWrite = Math.min(remaining, availableInCurrent);

				current.append(data, dataOffset, toWrite);

				dataOffset += toWrite;
				remaining -= toWrite;
				globalPosition += toWrite;
			}
		} finally {
			releaseWriter();
		}

	}

	@Override
	@SuppressWarnings("java:S2674")
	public void append(ByteBuffer buffer) {
		checkNotReleased();
		acquireWriter();
		try {
			int len = buffer.remaining();

			if (globalPosition + len > maxSize) {
				throw new IllegalArgumentException(
						"Not enough space: need " + len + ", available " + (maxSize - globalPosition));
			}

			while (buffer.hasRemaining()) {
				IWritableChunk current = currentSubChunk();
				int availableInCurrent = current.getAvailable();
				int toWrite = Math.min(buffer.remaining(), availableInCurrent);

				// Narrows the limit so the sub-chunk sees exactly toWrite bytes; the original
				// limit is restored afterwards.
				int savedLimit = buffer.limit();
				int savedPosition = buffer.position();
				buffer.limit(buffer.position() + toWrite);

				current.append(buffer);

				// Position is set from where it stood before, so the caller's buffer advances by
				// toWrite, whether or not the sub-chunk's append moved it.
				buffer.position(savedPosition + toWrite);
				buffer.limit(savedLimit);

				globalPosition += toWrite;
			}
		} finally {
			releaseWriter();
		}
	}

	@Override
	public int getPosition() {
		return globalPosition;
	}

	@Override
	public int getSize() {
		return globalPosition;
	}

	@Override
	public int getAvailable() {
		return maxSize - globalPosition;
	}

	@Override
	public OutputStream appendStream() {
		checkNotReleased();
		return new CompositeOutputStream();
	}

	@Override
	public void release() {
		// compareAndSet makes release idempotent; one failing sub-chunk does not stop the others
		// from being released.
		if (released.compareAndSet(false, true)) {
			for (IWritableChunk subChunk : subChunks) {
				try {
					subChunk.release();
				} catch (Exception e) {
					logger.error("Failed to release sub-chunk", e);
				}
			}
			subChunks.clear();
		}
	}

	@Override
	public void truncate() {
		checkNotReleased();
		acquireWriter();
		try {
			// Release all sub-chunks
			for (IWritableChunk subChunk : subChunks) {
				try {
					subChunk.release();
				} catch (Exception e) {
					logger.error("Failed to release sub-chunk on truncate", e);
				}
			}
			subChunks.clear();
			// Unlike release, the chunk stays usable; the next append allocates fresh sub-chunks
			// from position 0.
			globalPosition = 0;
		} finally {
			releaseWriter();
		}
	}

	@Override
	public boolean isReleased() {
		return released.get();
	}

	@Override
	public ByteBuf openBuffer() {
		checkNotReleased();

		if (globalPosition == 0) {
			return Unpooled.EMPTY_BUFFER;
		}

		// Example with 256 KiB sub-chunks and position 600 KiB: two whole buffers plus an 88 KiB
		// slice of the third.
		int fullChunks = globalPosition / subChunkSize;
		int remainder = globalPosition % subChunkSize;

		var partialBuffers = new ByteBuf[fullChunks + (remainder > 0 ? 1 : 0)];

		for (int i = 0; i < fullChunks && i < subChunks.size(); i++) {
			partialBuffers[i] = subChunks.get(i).openBuffer();
		}

		if (remainder > 0 && fullChunks < subChunks.size()) {
			var lastChunk = subChunks.get(fullChunks);
			partialBuffers[fullChunks] = lastChunk.openBuffer().slice(0, remainder);
		}

		// Read-only view that wraps the sub-chunk buffers without copying them.
		return Unpooled.wrappedBuffer(partialBuffers).asReadOnly();
	}

	@Override
	public InputStream openStream(boolean autoClose) {
		checkNotReleased();
		var buf = openBuffer();
		// Closing this stream releases the whole composite chunk, not only the buffer.
		if (autoClose) {
			return new ReleasingByteBufInputStream(buf, this);
		}
		return new ByteBufInputStream(buf, false);
	}

	private void checkNotReleased() {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
	}

	/**
	 * Marks the current thread as the dedicated writer for this chunk. Throws if
	 * another thread is already writing.
	 */
	private void acquireWriter() {
		long myId = Thread.currentThread().threadId();
		// The same thread may re-enter; a second thread fails fast instead of blocking.
		if (!writerId.compareAndSet(0, myId)) {
			long current = writerId.get();
			if (current != myId) {
				throw new IllegalStateException("Concurrent write from thread " + myId + " while thread " + current
						+ " is writing.");
			}
		}
	}

	private void releaseWriter() {
		writerId.set(0);
	}

	@Override
	public String toString() {
		return "Composite{maxSize=" + maxSize + ", subChunks=" + subChunks.size() + ", pos=" + globalPosition
				+ ", released=" + released.get() + "}";
	}

	/**
	 * OutputStream implementation that writes to the composite chunk.
	 */
	private class CompositeOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			try {
				append(new byte[] { (byte) b }, 0, 1);
			} catch (UncheckedIOException e) {
				// Surfaces allocation failures as the IOException the OutputStream contract
				// expects.
				throw e.getCause();
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				append(b, off, len);
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * InputStream that releases the chunk when closed.
	 */
	static class ReleasingByteBufInputStream extends ByteBufInputStream {
		private final IChunk chunk;

		ReleasingByteBufInputStream(ByteBuf buf, IChunk chunk) {
			super(buf, false);
			this.chunk = chunk;
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				chunk.release();
			}
		}
	}

	/**
	 * Functional interface for allocating sub-chunks.
	 */
	@FunctionalInterface
	public interface SubChunkAllocator {
		IWritableChunk allocate(int size) throws IOException;
	}
}
