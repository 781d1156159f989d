package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Heap buffer whose max capacity equals len, so writes past len fail inside Netty's writeBytes.
 */
public class VerySmallChunk implements IWritableChunk {

	private final ByteBuf wrapped;

	public VerySmallChunk(int len) {
		wrapped = Unpooled.buffer(len, len);
	}

	/**
	 * Heap memory is reclaimed by the garbage collector, so release does nothing and isReleased
	 * stays false.
	 */
	@Override
	public void release() {
	}

	@Override
	public boolean isReleased() {
		return false;
	}

	@Override
	public ByteBuf openBuffer() {
		// Returns the backing buffer itself, not a copy; reading from it advances the shared
		// reader index.
		return wrapped;
	}

	@Override
	public InputStream openStream(boolean autoClose) {
		return new ByteBufInputStream(wrapped, false);
	}

	@Override
	public int getSize() {
		return wrapped.readableBytes();
	}

	@Override
	public void append(byte[] data) {
		wrapped.writeBytes(data);
	}

	@Override
	public void append(byte[] data, int off, int len) {
		wrapped.writeBytes(data, off, len);
	}

	@Override
	public void append(ByteBuffer buffer) {
		wrapped.writeBytes(buffer);
	}

	@Override
	public int getPosition() {
		return wrapped.writerIndex();
	}

	@Override
	public int getAvailable() {
		return wrapped.capacity() - wrapped.writerIndex();
	}

	@Override
	public OutputStream appendStream() {
		return new ByteBufOutputStream(wrapped, false);
	}

	@Override
	public void truncate() {
		// clear resets both indexes to 0 and keeps the capacity for reuse.
		wrapped.clear();
	}

	@Override
	public String toString() {
		return "SmallChunk{" + wrapped + "}";
	}

}
