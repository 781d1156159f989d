package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool carving chunks out of memory-mapped segment files. Chunks above the composite threshold
 * span several sub-chunks carved by the pool itself.
 *
 * <p>Allocation and release are safe from several threads.</p>
 */
public class MemoryMappedPool implements Closeable {

	private static final Logger logger = LoggerFactory.getLogger(MemoryMappedPool.class);

	private final IMMapPoolConfig config;
	private final int segmentSize;
	/** Segments chunks are carved from and not yet dropped, the current one included. */
	private final Set<Segment> active = new HashSet<>();
	/** Spare segments mapped ahead of need. */
	private final Queue<Segment> prepared = new ArrayDeque<>();
	/** Bytes of all segments mapped and not yet dropped, spare ones included. */
	private final AtomicLong mapped = new AtomicLong();
	private final ExecutorService backfill;
	private final ScheduledExecutorService sampler;
	private Segment current;
	private long usedSize;

	MemoryMappedPool(IMMapPoolConfig config) {
		this.config = config;
		this.segmentSize = Math.toIntExact(config.getSegmentSize());
		if (config.preparedChunks() > 0) {
			backfill = Executors.newFixedThreadPool(config.backfillThreads(),
					Thread.ofVirtual().name("pool-backfill-", 0).factory());
			for (int i = 0; i < config.preparedChunks(); i++) {
				backfill.execute(this::backfill);
			}
		} else {
			backfill = null;
		}
		if (config.isEnableStats()) {
			sampler = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().name("pool-stats").factory());
			sampler.scheduleAtFixedRate(() -> {
				PoolStats stats = getStats();
				logger.info("Pool {}: {} active segments, {} bytes used", config.getBaseDirectory(),
						stats.getActiveSegments(), stats.getUsedSize());
			}, config.getSamplePeriod(), config.getSamplePeriod(), TimeUnit.SECONDS);
		} else {
			sampler = null;
		}
	}

	/**
	 * @param size capacity of the chunk, at most {@link IMMapPoolConfig#getMaxChunkSize()}
	 * @return an empty chunk whose capacity is exactly size
	 */
	public IWritableChunk allocateEmpty(int size) throws IOException {
		if (size > config.getMaxChunkSize()) {
			throw new IllegalArgumentException(
					"Chunk of " + size + " bytes is above the maximum of " + config.getMaxChunkSize());
		}
		if (size > config.getCompositeThreshold()) {
			return new CompositeWritableChunk(size, config.getSubChunkSize(), this::allocateEmpty);
		}
		return carve(size);
	}

	private synchronized MappedChunk carve(int size) throws IOException {
		if (current == null || current.carved + size > segmentSize) {
			Segment full = current;
			current = takeSegment();
			active.add(current);
			if (full != null) {
				dropIfIdle(full);
			}
		}
		MappedChunk chunk = new MappedChunk(current, current.map.slice(current.carved, size));
		current.carved += size;
		current.live++;
		usedSize += size;
		return chunk;
	}

	/**
	 * Takes a spare segment and has another one prepared in its place; maps one right away when no
	 * spare is ready.
	 */
	private Segment takeSegment() throws IOException {
		Segment next = prepared.poll();
		if (next == null) {
			return mapSegment();
		}
		backfill.execute(this::backfill);
		return next;
	}

	private void backfill() {
		try {
			Segment segment = mapSegment();
			synchronized (this) {
				prepared.add(segment);
			}
		} catch (IOException e) {
			logger.warn("Could not prepare a segment in {}", config.getBaseDirectory(), e);
		}
	}

	private Segment mapSegment() throws IOException {
		Files.createDirectories(config.getBaseDirectory());
		Path file = Files.createTempFile(config.getBaseDirectory(), "segment-", ".mmap");
		MappedByteBuffer map;
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			map = channel.map(FileChannel.MapMode.READ_WRITE, 0, segmentSize);
		}
		// Segments are loaded into memory while the mapped total stays within maxLockedInMemory.
		if (mapped.addAndGet(segmentSize) <= config.maxLockedInMemory()) {
			map.load();
		}
		return new Segment(file, map);
	}

	/**
	 * Forgets the segment and deletes its file; the mapping itself goes with the last chunk that
	 * refers to it.
	 */
	private void drop(Segment segment) {
		mapped.addAndGet(-segmentSize);
		try {
			Files.deleteIfExists(segment.file);
		} catch (IOException e) {
			logger.warn("Could not delete segment {}", segment.file, e);
		}
	}

	private synchronized void giveBack(MappedChunk chunk) {
		usedSize -= chunk.region.capacity();
		chunk.segment.live--;
		dropIfIdle(chunk.segment);
	}

	/**
	 * The segment being carved stays; any other active one is dropped once it has no live chunk.
	 */
	private void dropIfIdle(Segment segment) {
		if (segment.live == 0 && segment != current && active.remove(segment)) {
			drop(segment);
		}
	}

	public synchronized PoolStats getStats() {
		return new PoolStats(active.size(), usedSize);
	}

	/**
	 * Drops every segment and deletes its file. Chunks released afterwards only update the stats.
	 */
	@Override
	public void close() {
		// Background mapping ends first, so the segments it made are among those dropped below.
		if (backfill != null) {
			backfill.close();
		}
		if (sampler != null) {
			sampler.shutdownNow();
		}
		synchronized (this) {
			active.forEach(this::drop);
			prepared.forEach(this::drop);
			active.clear();
			prepared.clear();
			current = null;
		}
	}

	/**
	 * Snapshot of the pool, taken by {@link MemoryMappedPool#getStats()}.
	 */
	public static final class PoolStats {
		private final int activeSegments;
		private final long usedSize;

		PoolStats(int activeSegments, long usedSize) {
			this.activeSegments = activeSegments;
			this.usedSize = usedSize;
		}

		public int getActiveSegments() {
			return activeSegments;
		}

		public long getUsedSize() {
			return usedSize;
		}
	}

	private static final class Segment {
		private final Path file;
		private final MappedByteBuffer map;
		/** Bytes carved so far, from the start of the segment. */
		private int carved;
		/** Chunks carved and not yet released. */
		private int live;

		Segment(Path file, MappedByteBuffer map) {
			this.file = file;
			this.map = map;
		}
	}

	/**
	 * A chunk carved out of a segment: a fixed window of the mapped file, written from its start.
	 */
	private final class MappedChunk implements IWritableChunk {
		private final Segment segment;
		private final ByteBuffer region;
		private final AtomicBoolean released = new AtomicBoolean();
		private volatile int position;

		MappedChunk(Segment segment, ByteBuffer region) {
			this.segment = segment;
			this.region = region;
		}

		@Override
		public void append(byte[] data) {
			append(data, 0, data.length);
		}

		@Override
		public void append(byte[] data, int off, int len) {
			checkRoom(len);
			region.put(position, data, off, len);
			position += len;
		}

		@Override
		public void append(ByteBuffer buffer) {
			int len = buffer.remaining();
			checkRoom(len);
			region.slice(position, len).put(buffer);
			position += len;
		}

		private void checkRoom(int len) {
			checkNotReleased();
			if (len > getAvailable()) {
				throw new IllegalArgumentException("Not enough space: need " + len + ", available " + getAvailable());
			}
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public int getSize() {
			return position;
		}

		@Override
		public int getAvailable() {
			return region.capacity() - position;
		}

		@Override
		public OutputStream appendStream() {
			checkNotReleased();
			return new OutputStream() {

				@Override
				public void write(int b) {
					append(new byte[] { (byte) b });
				}

				@Override
				public void write(byte[] b, int off, int len) {
					append(b, off, len);
				}
			};
		}

		@Override
		public void truncate() {
			checkNotReleased();
			position = 0;
		}

		@Override
		public ByteBuf openBuffer() {
			checkNotReleased();
			// A new view on each call, so each reader sees the bytes written so far from the start.
			return Unpooled.wrappedBuffer(region.slice(0, position));
		}

		@Override
		public InputStream openStream(boolean autoClose) {
			ByteBuf buf = openBuffer();
			if (autoClose) {
				return new CompositeWritableChunk.ReleasingByteBufInputStream(buf, this);
			}
			return new ByteBufInputStream(buf, false);
		}

		@Override
		public void release() {
			if (released.compareAndSet(false, true)) {
				giveBack(this);
			}
		}

		@Override
		public boolean isReleased() {
			return released.get();
		}

		private void checkNotReleased() {
			if (released.get()) {
				throw new IllegalStateException("Chunk is released");
			}
		}
	}
}
