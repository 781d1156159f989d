package net.ixralia.memory.pool.api;

import java.nio.file.Path;

public interface IMMapPoolConfig {

	public long maxLockedInMemory();
	
	public long getSegmentSize();
	
	public long getMaxChunkSize();
	
	public Path getBaseDirectory();

	public boolean isEnableStats();

	public int getSamplePeriod();

	public int preparedChunks();
	
	public int backfillThreads();

	/**
	 * Chunks larger than this threshold will use composite storage, spanning
	 * multiple sub-chunks.
	 * 
	 * @return compositeThreshold
	 */
	default public int getCompositeThreshold() {
		// 4 MiB = 4,194,304 bytes.
		return 4 * 1_024 * 1_024; // 4 MiB
	}

	/**
	 * Maximum fixed size of each sub-chunk when using composite storage.
	 * Actual last sub-chunk may be smaller.
	 * 
	 * @return subChunkSize
	 */
	default public int getSubChunkSize() {
		// 256 KiB = 262,144 bytes; a 4 MiB composite therefore spans 16 sub-chunks.
		return 256 * 1_024; // 256 KiB
	}

}
