package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface IWritableChunk extends IChunk {

	/**
	 * Append provided data to the chunk. Allocated size cannot be changed and it
	 * should throw an {@link IllegalArgumentException} when trying to append too
	 * much data.
	 * 
	 * @param data byte array to write.
	 */
	public void append(byte[] data);

	/**
	 * Append provided data to the chunk. Allocated size cannot be changed and it
	 * should throw an {@link IllegalArgumentException} when trying to append too
	 * much data.
	 * 
	 * @param data byte array to write.
	 * @param off  array offset to start.
	 * @param len  array length to consider.
	 */
	public void append(byte[] data, int off, int len);

	/**
	 * Append provided data to the chunk. Allocated size cannot be changed and it
	 * should throw an {@link IllegalArgumentException} when trying to append too
	 * much data.
	 * 
	 * @param buffer buffer to write.
	 */
	public void append(ByteBuffer buffer);
	
	/**
	 * Append provided data to the chunk. Allocated size cannot be changed and it
	 * should throw an {@link IllegalArgumentException} when trying to append too
	 * much data.
	 * 
	 * @param buffer buffer to write.
	 */
	default public void append(ByteBuf buffer) {
		// nioBuffer exposes the readable bytes, and this append does not advance the ByteBuf's own
		// reader index.
		append(buffer.nioBuffer());
	}

	/**
	 * Position counts bytes written so far; position plus available gives the fixed capacity.
	 */
	public int getPosition();
	public int getAvailable();

	public OutputStream appendStream();

	/**
	 * Drops written content so position returns to 0 and the capacity can be written again.
	 */
	public void truncate();

	@Deprecated
	default public void tryCompact() {
		// no-op by default
	}

}
